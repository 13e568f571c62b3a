/*
 * Shows a paged list of apply records from a data-set query, lets the user open one record in
 * editActivity, and sends a batch agree or disagree request for selected rows. onCreate builds the
 * query request and the commit object, wires the buttons and runs the first QueryTask. QueryTask
 * runs doQuery off the UI thread, which turns each JSON row into a map in list1 and sets
 * lastitem_requestmore so the footer can fetch the next page through nextPage. In batch mode each
 * row's selection lives in its own "checkimg" entry, the decimal string of a drawable id, and
 * every selection helper reads or writes that entry. CommitTask passes the built request map to
 * ba.invoke and reads the returned JSON, and afterApprove then drops the checked rows. download
 * and DownloadFileAsync save the query result as an .xls file under /sdcard/pelrefen.
 */
package com.pelrefen.Activity.func.tpjapplymgr;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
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
import java.util.List;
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

public class queryActivity extends BaseActivity {

    public BAMethod ba = null;

    public LinearLayout mButtomBar = null; // 底部的工具条
    public Button mButtondoBatch = null; // 批处理
    public Button mButtonBatchAgree = null; // 同意
    public Button mButtonBatchDisagree = null; // 不同意
    public Button mButtonSelectAll = null; // 全选
    public Button mButtonCancel = null; // 取消
    /**
     * When true, a tap on a data row toggles its check image instead of opening editActivity; the
     * doBatch button sets it and cancelSelectModule clears it.
     */
    public boolean multiChoose = false;
    /**
     * Written by CommitTask.doInBackground and read in the result dialog's OK handler; true only
     * when the response's data.success string is "true", and reset in onPreExecute so an earlier
     * success cannot remove rows after a later failure.
     */
    public boolean approveresult = false;

    /**
     * Used with showDialog and closeDialog and matched in onCreateDialog's switch, so it must
     * differ from the other dialog ids there; two equal constant case labels would not compile.
     */
    public static final int DIALOG_COMMIT = 3; // 提交
    /**
     * Assigned in onCreateDialog's DIALOG_COMMIT case, where it is configured as a spinner that
     * cannot be dismissed.
     */
    public ProgressDialog mCommitDialog = null;

    /** The screen now shown; a commit or download finishing after the screen was recreated reports to it. */
    static queryActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any task is started, so a CommitTask or DownloadFileAsync begun by an earlier
        // instance of this screen reports to this one.
        current = this;
        setContentView(R.layout.tpjapply_querylistview);
        String store = null;
        // The fixed grid code, query type, data source and module id below go to DataSetRequest
        // with the session id; store is null and the sum-field and stage values are empty strings.
        String gridcode = "func-tpjapplymgr-3g-grid";
        String queryType = "query";
        String dataSource = "zx_bms_tpj_apply_qry";
        String querymoduleid = "FuncTpjapplymgrNorQuery";
        String sumfieldnames = "";
        String stagetype = "";
        String stageid = "";
        dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
                querymoduleid, sumfieldnames, stagetype, stageid, appstate
                        .getSessionid());

        ba = new BAMethod("com.ebig.wf.TpjApplyUtil",
                appstate.getSessionid(), ConstSet.base);

        mTextview = (TextView) findViewById(R.id.TextView01);
        mButtondoBatch = (Button) findViewById(R.id.doBatch);
        mButtonBatchAgree = (Button) findViewById(R.id.batchAgree);
        mButtonBatchDisagree = (Button) findViewById(R.id.batchDisagree);
        mButtonSelectAll = (Button) findViewById(R.id.selectAll);
        mButtonCancel = (Button) findViewById(R.id.cancel);

        // The bottom bar holds the agree, disagree, select-all and cancel buttons; the doBatch
        // button shows it and cancelSelectModule hides it.
        mButtomBar = (LinearLayout) findViewById(R.id.ButtomBar);
        mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
        mButtonClose = (Button) findViewById(R.id.ButtonClose);

        // The first pass keeps only selected rows whose usestatus is "1" and approvalflag is "0".
        // It also copies applyunitprice into approvalunitprice and applyqty into approvalqty on
        // those maps, which are the same objects held in list1. Example: three rows checked, one
        // with approvalflag "1", gives two qualifying rows and the confirmation dialog; none
        // qualifying gives only the toast.
        mButtonBatchAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List rows = getSelectRows();
                List newrows = new ArrayList();

                for (int i = 0; i < rows.size(); i++) {
                    HashMap m = (HashMap) rows.get(i);
                    if ("1".equals((String) m.get("usestatus")) &&
                        "0".equals((String)m.get("approvalflag")))
                    {
                        m.put("approvalunitprice", (String)m.get("applyunitprice"));
                        m.put("approvalqty", (String)m.get("applyqty"));
                        newrows.add(m);
                    }
                }

                if (newrows.size() == 0)
                {
                    Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定同意?").setPositiveButton(
                            "确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // The selection is recomputed on confirmation rather than
                                    // reusing the outer list, so the request carries the rows
                                    // checked at the moment OK is pressed.
                                    List rows = getSelectRows();
                                    List newrows = new ArrayList();

                                    for (int i = 0; i < rows.size(); i++) {
                                        HashMap m = (HashMap) rows.get(i);
                                        if ("1"
                                                .equals((String) m
                                                        .get("usestatus"))
                                                && "0".equals((String) m
                                                        .get("approvalflag"))) {
                                            m
                                                    .put(
                                                            "approvalunitprice",
                                                            (String) m
                                                                    .get("applyunitprice"));
                                            m.put("approvalqty", (String) m
                                                    .get("applyqty"));
                                            newrows.add(m);
                                        }
                                    }
                                    // The request names module FuncTpjapplymgrbatchAgree and
                                    // method batchCheckByMan. Its params list is, in order, an
                                    // empty map, true for agree, and the qualifying rows; the
                                    // disagree handler sends the same shape with false.
                                    Map properties = new HashMap();
                                    properties.put("moduleid",
                                            "FuncTpjapplymgrbatchAgree");
                                    properties.put("methodName",
                                            "batchCheckByMan");
                                    properties.put("callbackRely", "");

                                    List ls = new ArrayList();
                                    ls.add(new HashMap());
                                    ls.add(true);
                                    ls.add(newrows);

                                    properties.put("params", ls);

                                    // CommitTask starts only when netCheckin returns true;
                                    // otherwise this handler does nothing further.
                                    if (NetworkUtil.netCheckin(queryActivity.this))
                                    {
                                        new CommitTask().execute(properties);
                                    }
                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        // Cancel has no action; the AlertDialog closes itself when a button is
                        // pressed.
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    }).show();
                }
            }
        });

        // Mirrors the agree handler: same row filter and the same copying of apply price and
        // quantity into the approval fields; only the message, module id and boolean flag differ.
        mButtonBatchDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List rows = getSelectRows();
                List newrows = new ArrayList();

                for (int i = 0; i < rows.size(); i++) {
                    HashMap m = (HashMap) rows.get(i);
                    if ("1".equals((String) m.get("usestatus")) &&
                        "0".equals((String)m.get("approvalflag")))
                    {
                        m.put("approvalunitprice", (String)m.get("applyunitprice"));
                        m.put("approvalqty", (String)m.get("applyqty"));
                        newrows.add(m);
                    }
                }

                if (newrows.size() == 0)
                {
                    Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定不同意?").setPositiveButton(
                            "确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    List rows = getSelectRows();
                                    List newrows = new ArrayList();

                                    for (int i = 0; i < rows.size(); i++) {
                                        HashMap m = (HashMap) rows.get(i);
                                        if ("1"
                                                .equals((String) m
                                                        .get("usestatus"))
                                                && "0".equals((String) m
                                                        .get("approvalflag"))) {
                                            m
                                                    .put(
                                                            "approvalunitprice",
                                                            (String) m
                                                                    .get("applyunitprice"));
                                            m.put("approvalqty", (String) m
                                                    .get("applyqty"));
                                            newrows.add(m);
                                        }
                                    }
                                    Map properties = new HashMap();
                                    properties.put("moduleid",
                                            "FuncTpjapplymgrbatchDisagree");
                                    properties.put("methodName",
                                            "batchCheckByMan");
                                    properties.put("callbackRely", "");

                                    List ls = new ArrayList();
                                    ls.add(new HashMap());
                                    // false marks this batch as a disagree; the agree handler
                                    // passes true in the same place.
                                    ls.add(false);
                                    ls.add(newrows);

                                    properties.put("params", ls);

                                    if (NetworkUtil.netCheckin(queryActivity.this))
                                    {
                                        new CommitTask().execute(properties);
                                    }
                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    }).show();
                }
            }
        });

        mButtonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllItem();
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelectModule();
            }
        });

        // initBatch runs first so every row already holds the unchecked image before any tap
        // toggles it, then the bar is shown and multiChoose is set.
        mButtondoBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBatch();
                mButtomBar.setVisibility(View.VISIBLE);
                // 可以多个Item被选中
                multiChoose = true;
            }
        });

        // Leaves batch mode, resets paging to start 0 with 20 rows, and clears both the rows and
        // the date conditions, so this query runs with no conditions.
        mButtonQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 满条件查询
                cancelSelectModule();
                startidx = "0";
                pagerownum = "20"; // 没页20条记录
                requery = false;
                lastitem_requestmore = false;

                list1.clear();
                dsr.clearCondition();
                if (beforeQuery()) {
                    queryJob = new QueryTask().execute();
                }
            }
        });

        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The shared row list is emptied before the adapter is built on it; the adapter reads
        // list1 by reference, so later changes to list1 show after notifyDataSetChanged.
        list1.clear();

        mListview = (ListView) findViewById(R.id.ListView01);

        // ExtendedSimpleAdapter设置了可以显示图片的Adapter
        // 便于在Item里显示图片
        adapter = new ExtendSimpleAdapter(this, list1,
                R.layout.tpjapply_listitem, new String[] { "applydate",
                        "goods", "customer", "applymanname", "applyqty",
                        "applyunitprice", "deptname", "checkimg" }, new int[] {
                        R.id.tpjapplydate, R.id.tpjgoods, R.id.tpjcustomer,
                        R.id.tpjapplymanname, R.id.tpjapplyqty,
                        R.id.tpjapplyunitprice, R.id.tpjdeptname,
                        R.id.checkflag });

        // The binder blanks an image view whose value is null, so rows without a checkimg entry
        // show no check box.
        adapter.setViewBinder(new CustomViewBinder());

        // Single-choice mode lets onActivityResult read the position marked when a row was opened.
        mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The footer added below comes after every data row, so its position equals
                // list1.size(); a footer tap loads the next page only while lastitem_requestmore
                // is true.
                if (position == list1.size()) {
                    if (lastitem_requestmore) {
                        nextPage();
                    }
                } else {
                    if (multiChoose) {
                        toggleSelectOneRow(position);
                    } else {
                        // Guards list1.get against positions past the data rows.
                        if (position > list1.size() - 1) {
                            return;
                        }
                        HashMap tmp = (HashMap) list1.get(position);

                        String applyid = (String) tmp.get("applyid");
                        
                        // Summary rows are stored as empty maps by doQuery, so applyid is null and
                        // tapping such a row opens nothing.
                        if (applyid != null) {
                            // Marks the opened row so that onActivityResult can remove it by its
                            // checked position.
                            mListview.setItemChecked(position, true);
                            Intent intent = new Intent(queryActivity.this,
                                    editActivity.class);
                            Bundle myBundelForName = new Bundle();
                            // The row map itself is passed in the extras; HashMap is Serializable,
                            // so it fits in a Bundle.
                            myBundelForName.putSerializable("row", tmp);
                            intent.putExtras(myBundelForName);

                            // Request code 0 is not checked on return; onActivityResult acts on
                            // the result code only.
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            }

        });

        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView.
        mListview.addFooterView(footerLayout);

        mListview.setAdapter(adapter);
        // The first load uses the same paging reset as the query button: start 0, 20 rows, no
        // conditions.
        startidx = "0";
        pagerownum = "20"; // 没页20条记录
        requery = false;
        lastitem_requestmore = false;

        list1.clear();
        dsr.clearCondition();
        if (beforeQuery()) {
            queryJob = new QueryTask().execute();
        }
    }

    public void initBatch() {
        // Each row's checkimg becomes the unchecked drawable id as a decimal string. The map is
        // changed in place, and set writes the same object back. The button counts are not changed
        // here.
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);
            m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
            list1.set(i, m);
        }

        adapter.notifyDataSetChanged();
    }

    /*
     * 单击，切换某一行的选中状态
     */
    protected void toggleSelectOneRow(int position) {
        // The state cycles: no entry becomes checked, checked becomes unchecked, and any other id
        // becomes checked. calcSelected then recounts, so one tap on an unchecked row raises both
        // button counts by one.
        HashMap<String, String> tmp = list1.get(position);
        String checkimg = tmp.get("checkimg");
        // checkimg holds a drawable id as a decimal string, so new Integer parses it; a
        // non-numeric value would throw NumberFormatException.
        Integer imgid = checkimg == null ? null : new Integer(checkimg);
        if (imgid == null) {
            tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
        } else if (imgid.intValue() == R.drawable.btn_check_on_normal) {
            tmp.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
        } else {
            tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
        }

        list1.set(position, tmp);
        adapter.notifyDataSetChanged();

        calcSelected();
    }

    /*
     * 全选
     */
    protected void selectAllItem() {
        // Every row, summary rows included, gets the checked image; with 20 rows loaded both
        // buttons read 20, which is the same count calcSelected would give.
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);

            m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
            list1.set(i, m);
        }
        adapter.notifyDataSetChanged();

        mButtonBatchAgree.setText("同意(" + String.valueOf(list1.size()) + ")");
        mButtonBatchDisagree.setText("不同意(" + String.valueOf(list1.size()) + ")");

    }

    /*
     * 取消按钮
     */
    protected void cancelSelectModule() {
        // Removing checkimg gives the binder a null value, which blanks the image, rather than
        // showing an unchecked box.
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);
            m.remove("checkimg");
            list1.set(i, m);
        }

        adapter.notifyDataSetChanged();

        mButtonBatchAgree.setText("同意(0)");
        mButtonBatchDisagree.setText("不同意(0)");

        mButtomBar.setVisibility(View.GONE);
        multiChoose = false;
    }

    /*
     * 计算选中了多少条记录
     */
    protected void calcSelected() {
        // Counts only rows whose checkimg equals the checked drawable id; missing entries and
        // unchecked ids are skipped, and the total goes into both button labels.
        int ret = 0;
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);

            String checkimg = m.get("checkimg");
            Integer imgid = checkimg == null ? null : new Integer(checkimg);
            if (imgid != null) {
                if (imgid.intValue() == R.drawable.btn_check_on_normal) {
                    ret++;
                }
            }
        }
        mButtonBatchAgree.setText("同意(" + String.valueOf(ret) + ")");
        mButtonBatchDisagree.setText("不同意(" + String.valueOf(ret) + ")");
    }

    /*
     * 获取选中的行集
     */
    protected List getSelectRows() {
        // Returns the list1 map objects themselves, not copies, so the agree and disagree handlers
        // write their approval fields straight into the displayed rows.
        List ls = new ArrayList();
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);

            String checkimg = m.get("checkimg");
            Integer imgid = checkimg == null ? null : new Integer(checkimg);
            if (imgid != null) {
                if (imgid.intValue() == R.drawable.btn_check_on_normal) {
                    ls.add(m);
                }
            }
        }

        return ls;
    }

    protected void afterApprove() {
        // Keeps rows with no checkimg or with any image other than checked. Example: 5 rows with 2
        // checked leaves 3. Each checked row is dropped, whether or not it was part of the
        // request.
        ArrayList<HashMap<String, String>> newlist = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < list1.size(); i++) {
            HashMap<String, String> m = list1.get(i);

            String checkimg = m.get("checkimg");
            Integer imgid = checkimg == null ? null : new Integer(checkimg);
            if (imgid != null) {
                if (imgid.intValue() == R.drawable.btn_check_on_normal) {
                    // 这一行要删除
                } else {
                    newlist.add(m);
                }
            } else {
                newlist.add(m);
            }
        }

        // 修改list源
        list1.clear();
        // list1 is refilled in place rather than replaced, because the adapter was built on this
        // list object.
        list1.addAll(newlist);

        // 更新视图
        adapter.notifyDataSetChanged();

        mButtonBatchAgree.setText("同意(0)");
        mButtonBatchDisagree.setText("不同意(0)");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Case DIALOG_DOWNLOAD_PROGRESS assigns the mProgressDialog field, because
        // DownloadFileAsync.onProgressUpdate reads the field. The other cases only set the local
        // that is returned.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_DOWNLOAD_PROGRESS:
            this.mProgressDialog = new ProgressDialog(this);
            this.mProgressDialog.setMessage("下载文件...");
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Not cancelable, so the download dialog stays up until
            // DownloadFileAsync.onPostExecute closes it.
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.show();
            return this.mProgressDialog;

        case DIALOG_SEARCHING:
            mSearchingDialog = new ProgressDialog(this);
            mSearchingDialog.setMessage("正在查询数据...");
            mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // The search spinner can be dismissed with the back key; the commit spinner below
            // cannot.
            mSearchingDialog.setCancelable(true);
            mSearchingDialog.show();

            return mSearchingDialog;

        case DIALOG_COMMIT:
            mCommitDialog = new ProgressDialog(this);
            mCommitDialog.setMessage("正在提交数据...");
            mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mCommitDialog.setCancelable(false);
            mCommitDialog.show();
            dialog = mCommitDialog;
            return dialog;

        case DIALOG_SEARCH:
            {
                ScrollView scrollview = new ScrollView(this);

                TextView mTv1 = new TextView(this);
                TextView mTv2 = new TextView(this);

                // Both pickers start at today's date, and their change listeners do nothing, so
                // the values are read only when OK is pressed.
                final DatePicker dstart = new DatePicker(this);
                final DatePicker dend = new DatePicker(this);

                Calendar c = Calendar.getInstance();

                // Calendar.MONTH is zero-based, which is also what DatePicker.init expects, so no
                // adjustment is needed here.
                dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                        .get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(DatePicker arg0,
                                    int arg1, int arg2, int arg3) {
                            }
                        });

                dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                        .get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(DatePicker arg0,
                                    int arg1, int arg2, int arg3) {
                            }
                        });

                mTv1.setText(R.string.startdate);
                mTv1.setTextColor(Color.WHITE);

                mTv2.setText(R.string.enddate);
                mTv2.setTextColor(Color.WHITE);

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                ll.addView(mTv1);
                ll.addView(dstart);

                ll.addView(mTv2);
                ll.addView(dend);

                scrollview.addView(ll);

                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.str_search).setView(scrollview)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        ArrayList<HashMap> cons = new ArrayList<HashMap>();
                                        // getMonth is zero-based, hence the +1, and nothing is
                                        // zero-padded: year Y with month index 2 and day 5 becomes
                                        // "Y-3-5".
                                        String credate = new StringBuilder()
                                                .append(dstart.getYear())
                                                .append("-").append(
                                                        (dstart.getMonth() + 1))
                                                .append("-").append(
                                                        dstart
                                                                .getDayOfMonth())
                                                .toString();

                                        String credate2 = new StringBuilder()
                                                .append(dend.getYear())
                                                .append("-").append(
                                                        (dend.getMonth() + 1))
                                                .append("-").append(
                                                        dend.getDayOfMonth())
                                                .toString();

                                        // The between condition spans from the start day at
                                        // 00:00:00 to the end day at 23:59:59, so both whole days
                                        // are included.
                                        HashMap condition = new HashMap();

                                        condition.put("fieldName", "applydate");
                                        condition.put("opera", "oper_between");
                                        condition.put("value1", new StringBuilder()
                                                .append(credate)
                                                .append(" 00:00:00")
                                                .toString());
                                        condition.put("value2", new StringBuilder()
                                                .append(credate2)
                                                .append(" 23:59:59")
                                                .toString());
                                        cons.add(condition);

                                        // A second condition is built by MakeupConditions.ceq on
                                        // field applydate__2 with the same end-of-day value.
                                        cons.add(MakeupConditions.ceq(
                                                "applydate__2", new StringBuilder()
                                                        .append(credate2)
                                                        .append(" 23:59:59")
                                                        .toString()));

                                        // Paging is reset and the old conditions cleared before
                                        // these two are pushed, so the new search starts from the
                                        // first page with only these date conditions.
                                        startidx = "0";
                                        pagerownum = "20"; // 没页20条记录
                                        requery = false;
                                        lastitem_requestmore = false;

                                        list1.clear();

                                        dsr.clearCondition();
                                        dsr.pushConditions(cons);

                                        if (beforeQuery()) {
                                            new QueryTask().execute();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, null).create();
            }
            // Only the search case falls through to the final return; each other case with a
            // dialog returns directly.
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    public void nextPage() {
        // Set again by this page's answer; a tap on the footer meanwhile starts nothing.
        lastitem_requestmore = false;
        // Advances by one page: start "0" with size "20" becomes "20", and the next call makes it
        // "40".
        int nextidx = new Integer(startidx).intValue()
                + new Integer(pagerownum).intValue();
        startidx = String.valueOf(nextidx);

        adapter.notifyDataSetChanged();
        // setSelection is given list1.size() + 1, one past the footer's position, before the query
        // for the next page starts.
        mListview.setSelection(list1.size() + 1);

        // 调用查询
        if (beforeQuery()) {
            queryJob = new QueryTask().execute();
        }

    }

    /**
     * Returning true tells the adapter the view is handled; returning false leaves the value to
     * the adapter's own binding, which is how checkimg ids reach the image view.
     */
    protected class CustomViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data,
                String textRepresentation) {
            boolean ret = false;

            // data is null when the row map has no entry for the column, as after
            // cancelSelectModule or before initBatch.
            if ((view instanceof ImageView) & (data == null)) {

                ImageView iv = (ImageView) view;

                iv.setImageBitmap(null);

                ret = true;
            }

            return ret;
        }
    }

    @Override
    /*
     * 如果出错或没有数据返回提示信息，否则返回空串
     */
    public String doQuery() {
        // Called from QueryTask.doInBackground off the UI thread; it asks for pagerownum rows from
        // offset startidx using the conditions currently set on dsr.
        JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);

        String message;
        try {
            // Any "error" key ends the query with that text before rows are read.
            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();
                if ("error".equals(key)) {
                    message = obj.get("error").toString();
                    return message;
                }
            }

            // getJSONArray and getString throw JSONException when a key is missing, which is
            // caught below and returned as the message.
            JSONArray jsa = obj.getJSONArray("rows");
            String totalpage = obj.getString("totalpage");
            // The value is discarded, but getString still throws if totalrows is missing, so that
            // absence fails the query.
            obj.getString("totalrows");

            if (jsa.length() > 0) {
                for (int j = 0; j < jsa.length(); j++) {
                    JSONObject map = jsa.getJSONObject(j);
                    
                    HashMap m = new HashMap();
                    boolean sumrecord = false;
                    
                    StringBuffer sb = new StringBuffer();
                    //如果是汇总行
                    if (map.getString("rownum_").equals("汇总合计"))
                    {
                        sumrecord = true;                        
                    }

                    if (!sumrecord)
                    {
                        // Each getString throws if its field is missing, ending the whole page;
                        // rows earlier on this page have already been passed to addRow.
                        String applyid = map.getString("applyid");
                        String customopcode = map.getString("customopcode");
                        String customname = map.getString("customname");
                        String deptname = map.getString("deptname");
                        String pdeptname = map.getString("pdeptname");
                        String goodsopcode = map.getString("goodsopcode");
                        String goodsname = map.getString("goodsname");
                        String goodstype = map.getString("goodstype");
                        String prodarea = map.getString("prodarea");
                        String costingprice = map.getString("costingprice");
                        String applyqty = map.getString("applyqty");
                        String applyunitprice = map.getString("applyunitprice");
                        String applymemo = map.getString("applymemo");
                        String validdate = map.getString("validdate");
                        String approvalqty = map.getString("approvalqty");
                        String approvalunitprice = map.getString("approvalunitprice");
                        String approvalflag = map.getString("approvalflag");
                        String approvalmemo = map.getString("approvalmemo");
                        String usestatus = map.getString("usestatus");
                        String saqty = map.getString("saqty");
                        String overflag = map.getString("overflag");
                        String applymanname = map.getString("applymanname");
                        String remqty = map.getString("remqty");
                        String applydate = map.getString("applydate");
                        String approvalmanname = map.getString("approvalmanname");
                        String approvaldate = map.getString("approvaldate");
                        String goodsid = map.getString("goodsid");
                        
                        m.put("applyid", applyid);
                        m.put("customopcode", customopcode);
                        m.put("customname", customname);
                        m.put("deptname", deptname);
                        m.put("pdeptname", pdeptname);
                        m.put("goodsopcode", goodsopcode);
                        m.put("goodsname", goodsname);
                        m.put("goodstype", goodstype);
                        m.put("prodarea", prodarea);
                        m.put("costingprice", costingprice);
                        m.put("applyqty", applyqty);
                        m.put("applyunitprice", applyunitprice);
                        m.put("applymemo", applymemo);
                        m.put("validdate", validdate);
                        m.put("approvalqty", approvalqty);
                        m.put("approvalunitprice", approvalunitprice);
                        m.put("approvalflag", approvalflag);
                        m.put("approvalmemo", approvalmemo);
                        m.put("usestatus", usestatus);
                        m.put("saqty", saqty);
                        m.put("overflag", overflag);
                        m.put("applymanname", applymanname);
                        m.put("remqty", remqty);
                        m.put("applydate", applydate);
                        m.put("approvalmanname", approvalmanname);
                        m.put("approvaldate", approvaldate);
                        m.put("goodsid", goodsid);
                        
                        // The display strings take the form "客户:(code)name" and
                        // "货品:code/name/type/area", joined from the raw fields that are also
                        // stored on the map.
                        sb.append("客户:(").append(customopcode).append(")").append(customname);
                        m.put("customer",sb.toString());
                        sb = new StringBuffer();
                        
                        sb.append("货品:").append(goodsopcode).append("/").append(goodsname).append("/").append(goodstype).append("/").append(prodarea);                        
                        m.put("goods",sb.toString());
                    }

                    addRow(list1, m, adapter);
                }
                
                //是否显示更多按钮
                if (new Integer(totalpage).intValue() > (new Integer(startidx)
                        .intValue()
                        / new Integer(pagerownum).intValue() + 1))
                {
                    lastitem_requestmore = true;
                }
                else
                {
                    lastitem_requestmore = false;
                }
                
                return "";
            } else {
                // An empty page leaves lastitem_requestmore as it was; nextPage had already
                // cleared it, so paging stops there.
                return "没有查找到相关信息";
            }

        } catch (JSONException e) {
            // The exception text becomes the message shown under the list.
            e.printStackTrace();
            return e.getMessage();
        }                
    }

    /**
     * onPreExecute sets footer state 3 and clears the message. onPostExecute chooses state 2 when
     * doQuery found more pages, otherwise state 4, and shows the returned text, which is empty on
     * success.
     */
    class QueryTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (lastitem_requestmore) {
                showFooter(2);
            } else {
                showFooter(4);
            }
            mTextview.setText(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showFooter(3);
            mTextview.setText("");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... params) {
            String restr = doQuery();
            return restr;
        }
    }

    /**
     * Runs one batch request. The text it returns is an error from the response, a success or
     * failure notice, or an exception message.
     */
    class CommitTask extends AsyncTask<Map, String, String>
    {
        
        @Override
        protected String doInBackground(Map... params)
        {
            String message; 
            try
            {
                // The "error" key is checked first; only without it is data.success read.
                JSONObject obj = (JSONObject) ba.invoke(params[0]);
                for (Iterator<String> it = obj.keys(); it.hasNext();)
                {
                    String key = it.next();
                    if ("error".equals(key))
                    {
                        message = obj.get("error").toString();
                        return message;
                    }
                }
                
                // A data value that is not a JSONObject, or a missing success key, throws into the
                // catch below.
                JSONObject rows = (JSONObject) obj.get("data");
                String result = rows.getString("success");
                
                if ("true".equals(result))
                {
                    approveresult = true;
                    return "审批成功!";
                }
                else
                {
                    approveresult = false;
                    return "审批失败!";
                }
                
            }catch(Exception e)
            {
                e.printStackTrace();
                message = e.getMessage();
            }
            return message; 
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // This closes the dialog opened in onPreExecute before the result dialog appears.
            // A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
            closeDialog(queryActivity.this, current, DIALOG_COMMIT);
            // The result dialog is built on current so it attaches to the live screen, and its OK
            // handler removes checked rows from that screen only when approveresult is true.
            new AlertDialog.Builder(current).setTitle("提示").setMessage(result).setPositiveButton(
            "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int which) {   
                    //审批成功，把选中的去掉
                    if (approveresult)
                    {
                        current.afterApprove();
                    }
                }
            }).show();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before the request so that only this commit's answer can trigger afterApprove.
            approveresult = false;

            showDialog(DIALOG_COMMIT);
        }
        
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Download is refused while no rows are loaded. Otherwise dsr.download builds the URL from
     * module FuncTpjapplymgrDownLoad and an empty file list, and the task starts only when
     * beforeQuery returns true.
     */
    public void download() {
        if (list1.size() == 0) {
            mTextview.setText("还没有查询到数据，不能下载!");
            return;
        }
        String files = "";

        String urlstr = dsr.download("FuncTpjapplymgrDownLoad", files);

        if (beforeQuery()) {
            new DownloadFileAsync().execute(urlstr);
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
            // The session id is sent as the Cookie header, so the request carries this screen's
            // session.
            HttpGet request = new HttpGet(aurl[0]);
            request.setHeader("Cookie", appstate.getSessionid());
            try {
                HttpClient client = new DefaultHttpClient();

                HttpResponse response = client.execute(request);
                // Any status other than 200 ends the task with a message before a file is created.
                if (response.getStatusLine().getStatusCode() != 200) {
                    return "下载文件失败!";
                }

                HttpEntity entity = response.getEntity();

                InputStream inputStream = entity.getContent();

                long lenghtOfFile = entity.getContentLength();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Calendar calendar = Calendar.getInstance();

                // Only this one directory level is created; mkdir does not create missing parents.
                File f = new File("/sdcard/pelrefen/");

                if (!f.exists() && !f.isDirectory()) {
                    f.mkdir();
                }

                // The file name is ioinquery followed by a yyyyMMddHHmmss timestamp, so each
                // download gets a new .xls file.
                OutputStream output = new FileOutputStream(
                        "/sdcard/pelrefen/ioinquery" + sdf.format(calendar.getTime())
                                + ".xls");

                // An unknown length (-1) is replaced by 29 × 1024 = 29696 bytes so the percentage
                // still divides by a positive number; for example, 14848 bytes read gives 50.
                if (lenghtOfFile == -1) {
                    lenghtOfFile = 1024 * 29;
                }
                byte data[] = new byte[1024];

                long total = 0;

                int count;
                // Reads up to 1024 bytes per pass and publishes the running percentage before
                // writing each chunk.
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                inputStream.close();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Success and caught exceptions both return null; the exceptions are only printed.
            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // This updates the horizontal dialog that case DIALOG_DOWNLOAD_PROGRESS of
            // onCreateDialog stored in the field.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
            closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 1 from editActivity removes the row that was marked checked when it was
        // opened; other result codes leave the list as it is.
        switch (resultCode)
        {
        case 1:

            // 删除list和view中的一个元素
            if (mListview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
            {
                // The position comes from the setItemChecked call made when the row was opened,
                // since single-choice mode keeps one checked item.
                int pos = mListview.getCheckedItemPosition();
                list1.remove(pos);
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
