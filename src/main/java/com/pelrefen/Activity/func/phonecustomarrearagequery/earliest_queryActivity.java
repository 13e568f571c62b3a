/*
 * Shows a customer's earliest unpaid sales records as a paged list, with a search form, a
 * drill-down into one record's goods and a spreadsheet download. onCreate builds a DataSetRequest
 * for a fixed grid and data source, with the customer id from the intent as its only condition,
 * and starts the first QueryTask. Every new query resets paging to offset 0 with 20 rows, clears
 * list2 and replaces all request conditions. QueryTask runs doQuery in the background; doQuery
 * fetches one page, appends its rows to list2 and sets lastitem_requestmore. onPostExecute then
 * picks the footer state and shows doQuery's message, and a footer tap calls nextPage when more
 * pages remain.
 */
package com.pelrefen.Activity.func.phonecustomarrearagequery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses appstate, adapter, footerLayout, sumfieldString, showFooter, addRow and closeDialog without
 * declaring them, so they come from BaseActivity.
 */
public class earliest_queryActivity extends BaseActivity {

    /** The screen now shown; a download finishing after the screen was recreated reports to it. */
    static earliest_queryActivity current;

    public ListView mListview1;
    private Button mButtonQuery, mButtonClose, mButtonDownload;
    public static final int DIALOG_SEARCHING = 2;
    /**
     * Id of the search form dialog; onCreateDialog switches on this, DIALOG_SEARCHING and
     * DIALOG_DOWNLOAD_PROGRESS, so the three values must stay distinct.
     */
    private static final int DIALOG_SEARCH = 256;
    private TextView mTextview;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    private ProgressDialog mProgressDialog;
    private ProgressDialog mSearchingDialog;

    /**
     * Zero-based offset of the current page's first row, held as a decimal string because
     * requestData takes strings; nextPage and doQuery parse it back with new Integer.
     */
    private String startidx;//分页
    private String pagerownum;//分页
    private DataSetRequest dsr;
    /**
     * Backing list of the adapter, so the footer view sits at index list2.size().
     */
    public ArrayList<HashMap<String, String>> list2 = new ArrayList(); //分页需要，当前显示页的数据列表
    private boolean requery = false;
    /**
     * Sent with every page request; doQuery reads totalpage from each reply.
     */
    private String needpagecount = "true";
    /**
     * True only after a page whose totalpage shows further pages; it gates footer taps and selects
     * the footer state.
     */
    private boolean lastitem_requestmore = false;


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.customarrearage_earliest_querylistview);

        appstate = (PelrefenApp) getApplicationContext();
        Bundle myBundle = this.getIntent().getExtras();
        // The customer id becomes the only condition of the first query.
        String customid = myBundle.getString("customid");
        String store = null;
        String gridcode = "func-phonecustomarrearagequery-3g-earliest-grid";
        String queryType = "query";
        String dataSource = "phonecustomarrearagequery3g-earliest";
        String querymoduleid = "FuncPhonecustomarrearagequeryNorQuery";
        String sumfieldnames = "";
        String stagetype = "BMS";
        String stageid = "1";
        // Every request and download made through dsr carries the session id from PelrefenApp.
        dsr = new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames, stagetype, stageid, appstate.getSessionid());

        //查询客户最早欠款
        ArrayList<HashMap> cons = new ArrayList<HashMap>();
        cons.add(MakeupConditions.ceq("customid", customid));

        mTextview = (TextView) this.findViewById(R.id.TextView01);
        mButtonQuery = (Button) findViewById(R.id.ButtonQuery); //查询
        mButtonDownload = (Button) findViewById(R.id.ButtonDownload); //下载
        mButtonClose = (Button) findViewById(R.id.ButtonClose);//关闭

        mButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });

        mButtonQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_SEARCH);
            }
        });


        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        list2.clear();
        mListview1 = (ListView) this.findViewById(R.id.ListViewcustomarrearage);
        // Each list2 map is bound by its keys credate, customer and arrearage; salesid travels in
        // the same map but is not displayed.
        adapter = new ExtendSimpleAdapter(this, list2, R.layout.customarrearage_earliest_listitem,
                new String[]{"credate", "customer", "arrearage"},
                new int[]{R.id.textViewcredate1, R.id.textViewcustomer1, R.id.textViewarrearage1});
        // addFooterView comes before setAdapter, which older Android releases require.
        mListview1.addFooterView(footerLayout);
        mListview1.setAdapter(adapter);
        mListview1.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // A tap on the footer has position list2.size(); it loads the next page
                        // only when more pages remain, and never opens a detail screen.
                        if (position == list2.size()) {
                            if (lastitem_requestmore) {
                                nextPage();
                            }
                            return;
                        }
                        String salesid = list2.get(position).get("salesid");
                        //跳转到销售单明细页
                        if (salesid != null) {
                            // Opens the goods screen for the tapped record, passing its salesid
                            // under the extra key "salesid".
                            Intent intent = new Intent(earliest_queryActivity.this, goods_queryActivity.class);


                            Bundle myBundelForName = new Bundle();
                            myBundelForName.putString("salesid", salesid);
                            intent.putExtras(myBundelForName);
                            startActivity(intent);
                        }

                    }
                }
        );


        //查询默认数据
        startidx = "0";
        pagerownum = "20";
        requery = false;
        lastitem_requestmore = false;
        list2.clear();
        dsr.clearCondition();
        dsr.pushConditions(cons);
        // Without a network connection no query starts and the list stays empty.
        if (NetworkUtil.netCheckin(this)) {
            new QueryTask().execute();
        }


    }//end of oncreate


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                // The bar runs 0 to 100 from onProgressUpdate; it cannot be cancelled, so it stays
                // until the download task ends.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("下载文件...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                dialog = mProgressDialog;
                break;
            case DIALOG_SEARCHING:
                mSearchingDialog = new ProgressDialog(this);
                mSearchingDialog.setMessage("正在查询数据...");
                mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mSearchingDialog.setCancelable(true);
                mSearchingDialog.show();
                dialog = mSearchingDialog;
                break;

            case DIALOG_SEARCH:
                ScrollView scrollview = new ScrollView(this);
                final EditText input = new EditText(this);
                TextView mTv1 = new TextView(this);
                TextView mTv2 = new TextView(this);

                final DatePicker dstart = new DatePicker(this);
                final DatePicker dend = new DatePicker(this);
                // Both pickers start on today's date.
                Calendar c = Calendar.getInstance();
                dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {

                    }
                });
                dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {

                    }
                });
                mTv1.setText(R.string.startdate);
                mTv1.setTextColor(Color.WHITE);
                mTv2.setText(R.string.enddate);
                mTv2.setTextColor(Color.WHITE);
                input.setHint("客户名称/编码");

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.addView(input);
                ll.addView(mTv1);
                ll.addView(dstart);
                ll.addView(mTv2);
                ll.addView(dend);
                scrollview.addView(ll);


                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.str_search)
                        .setView(scrollview)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<HashMap> cons = new ArrayList<HashMap>();
                                String value = input.getText().toString();
                                // An empty box adds no customer condition, leaving only the date
                                // range.
                                if (value != null && !("".equals(value))) {
                                    //判断客户名称或编号，如果是数字则用编码查找
                                    int l_shift = (int) value.charAt(0);
                                    if (l_shift < 48 || l_shift > 57) {//非数字
                                        cons.add(MakeupConditions.clike("customname", "%" + value));
                                    } else {
                                        cons.add(MakeupConditions.clike("customopcode", value));
                                    }
                                }
                                //增加日期条件：起始日期至结束日期当天的 23:59:59
                                String credate = dstart.getYear() + "-" + (dstart.getMonth() + 1) + "-" + dstart.getDayOfMonth();
                                String credate2 = dend.getYear() + "-" + (dend.getMonth() + 1) + "-" + dend.getDayOfMonth();
                                // Hand-built range condition from the start date to 23:59:59 of
                                // the end date, so records from anywhere in the end day are
                                // included.
                                HashMap condition = new HashMap();
                                condition.put("fieldName", "credate");
                                condition.put("opera", "oper_equal");
                                condition.put("value1", credate);
                                condition.put("value2", credate2 + " 23:59:59");
                                cons.add(condition);
                                // A second condition on credate__2 repeats the same end time.
                                cons.add(MakeupConditions.ceq("credate__2", credate2 + " 23:59:59"));

                                //查询默认数据
                                startidx = "0";
                                pagerownum = "20";
                                requery = false;
                                lastitem_requestmore = false;
                                list2.clear();
                                dsr.clearCondition();
                                dsr.pushConditions(cons);
                                if (NetworkUtil.netCheckin(earliest_queryActivity.this)) {
                                    new QueryTask().execute();
                                    Log.v("testquery", "theinput----->" + value);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                break;


            default:
                dialog = null;
        }
        return dialog;
    }

    //点击下一页命令
    public void nextPage() {
        // Set again by this page's answer; a tap on the footer meanwhile starts nothing.
        lastitem_requestmore = false;
        // With startidx "20" and pagerownum "20" the next request starts at offset 40.
        int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
        startidx = String.valueOf(nextidx);
        if (NetworkUtil.netCheckin(this)) {
            new QueryTask().execute();
        }
    }

    @Override
    public String doQuery() {
        // Runs on QueryTask's background thread; whatever string this method returns becomes the
        // status line text.
        JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		
		/*添加到listview中*/
        Iterator<String> ittr;
        try {
            ittr = obj.keys();
            // If the reply has an "error" key, its value is returned as the status and the reply's
            // rows are ignored.
            while (ittr.hasNext()) {
                String key = ittr.next();
                if ("error".equals(key)) {
                    String errorInfo = obj.get(key).toString();
                    return errorInfo;
                }
            }

            // getJSONArray and getString throw JSONException when a key is absent; the catch below
            // then returns the exception message as the status.
            JSONArray jsa = obj.getJSONArray("rows");
            String totalpage = obj.getString("totalpage");
            String totalrows = obj.getString("totalrows");
            if (jsa.length() > 0) {
                Log.v("queryActivity", "simpleAdapter");

                for (int j = 0; j < jsa.length(); j++) {
                    JSONObject map = jsa.getJSONObject(j);
                    Map<String, String> m = new HashMap<String, String>();

                    // Every row needs these four keys and every listed row also needs salesid,
                    // customname and credate; a missing key stops the page with a JSONException,
                    // and rows already added stay in list2.
                    String nowarrearage = map.getString("nowarrearage");
                    String arrearage = map.getString("arrearage");
                    String recaccmoney = map.getString("recaccmoney");
                    // The row whose rownum_ equals the summary label carries the grand total; it
                    // sets sumfieldString instead of becoming a list row.
                    if (map.getString("rownum_").equals("汇总合计")) {
                        sumfieldString = "总欠款:" + arrearage;
                    } else {
                        String salesid = map.getString("salesid");
                        m.put("salesid", salesid);

                        String customname = map.getString("customname");
                        String credate = map.getString("credate");
                        // The date is shown in parentheses, and the arrearage cell holds two
                        // lines: amount already paid back, then total arrearage.
                        m.put("credate", "(" + credate + ")");
                        m.put("customer", customname);
                        String tmpstr = "已回款:" + recaccmoney + "\n";
                        tmpstr += "总欠款:" + arrearage;
                        m.put("arrearage", tmpstr);
                        addRow(list2, m, adapter);
                    }

                }
                // Page number is startidx / pagerownum + 1; at offset 40 with 20 rows that is page
                // 3, so a totalpage of 5 leaves more pages and 3 does not.
                if (new Integer(totalpage).intValue() > new Integer(startidx).intValue() / new Integer(pagerownum).intValue() + 1) {
                    lastitem_requestmore = true;
                } else {
                    lastitem_requestmore = false;
                }
                return "最早欠款情况";

            } else {
                // An empty page clears the flag, so the footer shows that nothing more is
                // available.
                lastitem_requestmore = false;
                return "没有查找到相关销售单信息";
            }


        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    public void download() {
        // A download needs at least one listed row; otherwise only a message is shown.
        if (list2.size() == 0) {
            mTextview.setText("还没有查询到数据，不能下载!");
        } else {
            // The column list names the fields written to the file; the URL comes from dsr, so it
            // carries the current query conditions held there.
            String urlstr = dsr.download("all", "credate,customname,total,nowarrearage,arrearage,RECACCMONEY,SALESID");
            if (NetworkUtil.netCheckin(this)) {
                new DownloadFileAsync().execute(urlstr);
            }
        }
    }

    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {

            HttpGet request = null;
            InputStream inputStream = null;
            OutputStream output = null;
            String restr = null;

            request = new HttpGet(aurl[0]);
            // The session id is sent as the Cookie header.
            request.setHeader("Cookie", appstate.getSessionid());
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse mResponse = httpclient.execute(request);
                if (mResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entitys = mResponse.getEntity();
                    inputStream = entitys.getContent();
                    long lenghtOfFile = entitys.getContentLength();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Calendar calendar = Calendar.getInstance();
                    // Creates the target folder if absent; mkdir makes only this one level.
                    File f = new File("/sdcard/pelrefen/");
                    if (!f.exists() && !f.isDirectory()) {
                        f.mkdir();
                    }

                    // The name carries a timestamp down to seconds, so two downloads within the
                    // same second share one file name.
                    output = new FileOutputStream("/sdcard/pelrefen/" + "customarrearage" + sdf.format(calendar.getTime()) + ".xls");
                    long total = 0;
                    // When the server sends no length (-1), a fixed size is used so the percentage
                    // can still be computed.
                    if (lenghtOfFile == -1) lenghtOfFile = 29 * 1024;
                    byte data[] = new byte[1024];
                    int count = 0;

                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        // After 5120 of 20480 bytes the published progress is "25".
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);

                    }
                    output.flush();
                    output.close();
                    inputStream.close();
                    return null;
                }
                // Reached only for a status other than 200; an exception leaves restr null.
                restr = "下载文件失败!";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return restr;


        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Parses back the percentage string published from doInBackground.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // Closes the progress dialog whatever the outcome. The returned message is not shown. A
            // screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
            closeDialog(earliest_queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
        }
    }

    class QueryTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String restr = doQuery();
            return restr;


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // doQuery set the flag on the background thread; it is read here on the UI thread
            // after the task has finished.
            if (lastitem_requestmore) {
                showFooter(2);//最后一行显示更多
            } else {
                showFooter(4);//没有更多
            }
            mTextview.setText(result);
            // doQuery handed its rows to the UI thread, so they are all in list2 by now.
            adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before each request the footer shows the loading state and the old status text is
            // cleared.
            showFooter(3);//显示正在读取
            mTextview.setText("");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

    }


}
