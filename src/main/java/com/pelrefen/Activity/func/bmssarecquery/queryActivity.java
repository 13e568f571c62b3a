/*
 * Screen that queries sales receipt documents from the data source bms_sa_rec_doc_query, shows
 * them twenty rows at a time in a list, and can request a download of the result. onCreate builds
 * the DataSetRequest and binds nine field names to row views. The search dialog turns the customer
 * text, the salesman text and a date range into conditions, resets paging and starts QueryTask.
 * doQuery fetches one page, appends its rows to list1 and sets lastitem_requestmore, which lets a
 * tap on the footer call nextPage. A tap on a row opens detailActivity, and a long press opens
 * editActivity. The fields startidx, pagerownum, list1 and dsr are shared by all of these paths.
 */
package com.pelrefen.Activity.func.bmssarecquery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.SimpleUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售回款单查询
 */
public class queryActivity extends BaseActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bmssarecquery_querylistview);  
        String store=null;
        String gridcode="func-bmssarecquery-grid-3g";
        String queryType="query";
        String dataSource="bms_sa_rec_doc_query";
        String querymoduleid="FuncBmssarecqueryNorQuery";
        String sumfieldnames="";
        String stagetype="";
        String stageid="";
        // The store is null, and the sum fields and stage are empty. The session id ties every
        // later request and download to the current login.
        dsr=new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
        
		mTextview=(TextView)findViewById(R.id.TextView01);
		mButtonQuery=(Button)findViewById(R.id.ButtonQuery);
		mButtonDownload=(Button)findViewById(R.id.ButtonDownload);
		mButtonClose=(Button)findViewById(R.id.ButtonClose);
		mButtonDownload.setOnClickListener(new View.OnClickListener()
  		{
  			@Override
  			public void onClick(View v)
  			{
  				download();
  			}
  		});
		mButtonQuery.setOnClickListener(new View.OnClickListener()
  		{
  			@Override
  			public void onClick(View v)
  			{
  				showDialog(DIALOG_SEARCH);
  			}
  		});
		mButtonClose.setOnClickListener(new View.OnClickListener()
  		{
  			@Override
  			public void onClick(View v)
  			{
  				onBackPressed();
  			}
  		});
		list1.clear();
		mListview=(ListView)findViewById(R.id.ListView01);
		
		// sbname and sbid are parallel lists, so the field at index i is shown in the view at
		// index i, and both lists must keep the same order. doQuery also passes sbname to
		// SimpleUtils.getJsonValue, so only these nine fields are copied from each response row.
		sbname.add("sarecid");    sbid.add(R.id.textView_sarecid);
	    sbname.add("credate");    sbid.add(R.id.textView_credate);
	    sbname.add("customname");    sbid.add(R.id.textView_customname);
	    sbname.add("total");    sbid.add(R.id.textView_total);
	    sbname.add("rectype");    sbid.add(R.id.textView_rectype);
	    sbname.add("recmethod");    sbid.add(R.id.textView_recmethod);
	    sbname.add("salername");    sbid.add(R.id.textView_salername);
	    sbname.add("custommemo");    sbid.add(R.id.textView_custommemo);
	    sbname.add("customopcode");    sbid.add(R.id.textView_customopcode);

		// The adapter takes arrays, so both lists are converted here.
		String[] from = sbname.toArray(new String[0]);
	    int[] to=new int[sbid.size()];
	    for(int i=0;i<sbid.size();i++)
	    {
			to[i]=sbid.get(i);
		}
	    adapter=new ExtendSimpleAdapter(this, list1, R.layout.bmssarecquery_listitem, from, to);
	    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0,View v, int position,long id)
			{
				// the footer row sits right after the last data row and loads the next page
				if (position==list1.size())
				{
					if (lastitem_requestmore==true)
					{
						nextPage();
					}
				}
				else if (position<=list1.size()-1)
				{
					// Each row is a map keyed by field name. A row without sarecid opens nothing.
					String sarecid=(String)((HashMap)list1.get(position)).get("sarecid");
					if(sarecid!=null)
					{
						Intent intent=new Intent(queryActivity.this,detailActivity.class);
						Bundle myBundelForName=new Bundle();
						myBundelForName.putString("sarecid", sarecid);
						intent.putExtras(myBundelForName);
						startActivity(intent);
					}
				}
            }				
        });
		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,View v, int position,long id)
			{
				// Positions at or past list1.size() belong to the footer. Returning false leaves
				// the long press unhandled there.
				if (position>=list1.size()) return false;
				startActivity(new Intent(queryActivity.this,editActivity.class).putExtra("row", list1.get(position)));
				return true;
			}
		});
		// On older Android versions, addFooterView must be called before setAdapter, so these two
		// calls must stay in this order.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		
    }
	
    @Override 
    protected Dialog onCreateDialog(int id) 
    { 
    	// Android caches a dialog created here per id, so the inputs and dates keep their previous
    	// values when the dialog is shown again.
    	Dialog dialog=null;
        switch(id) 
        {
        case DIALOG_SEARCH: 
        	ScrollView scrollview=new ScrollView(this);
        	final EditText input=new EditText(this);
        	final EditText input2=new EditText(this);
        	TextView mTv1=new TextView(this);
        	TextView mTv2=new TextView(this);
    		final DatePicker dstart=new DatePicker(this);
    		final DatePicker dend=new DatePicker(this);
    		Calendar c=Calendar.getInstance();
    		// Both pickers start on the current day.
    		dstart.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE),new DatePicker.OnDateChangedListener() 
    		{
        		@Override
        		public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {}
			});
    		dend.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE),new DatePicker.OnDateChangedListener() 
    		{
        		@Override
        		public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {}
			});
    		mTv1.setText(R.string.startdate);
    		mTv1.setTextColor(Color.WHITE);
    		mTv1.setTextColor(Color.WHITE);
    		mTv2.setText(R.string.enddate);
    		mTv1.setTextColor(Color.WHITE);
    		mTv2.setTextColor(Color.WHITE);
        	input.setHint("客户编码/名称");
        	input2.setHint("业务员/编码");
        	LinearLayout ll=new LinearLayout(this);
        	ll.setOrientation(LinearLayout.VERTICAL);
        	ll.addView(input);
        	ll.addView(input2);
        	ll.addView(mTv1);
        	ll.addView(dstart);
        	ll.addView(mTv2);
        	ll.addView(dend);
        	scrollview.addView(ll);
        	dialog= new AlertDialog.Builder(queryActivity.this)
            .setTitle(R.string.str_search).setView(scrollview).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
            {				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ArrayList<HashMap>cons=new ArrayList<HashMap>();
					String str=input.getText().toString();
				    // Empty input adds no customer condition.
				    if (str!=null&&!"".equals(str))
					{
						// input starting with a digit is treated as a code, otherwise as a name
						int firstChar=str.charAt(0);
						// 48 to 57 are the character codes of '0' to '9'. For example, "1002"
						// becomes a like on customopcode, while "Lin" becomes a like on customname
						// with the pattern "%Lin".
						if (firstChar>=48&&firstChar<=57)
						{
							cons.add(MakeupConditions.clike("customopcode", str));
						}
						else
						{
							cons.add(MakeupConditions.clike("customname", "%"+str));
						}
					}
				    str=input2.getText().toString();
				    if (str!=null&&!"".equals(str))
				    {
				    	String sqlstr;
				    	// The text is spliced into an SQL fragment, so each single quote is
				    	// doubled. For example, O'Neil becomes O''Neil.
				    	String escaped=str.replace("'", "''");
				    	int firstChar=str.charAt(0);
						if (firstChar>=48&&firstChar<=57)
						{
							// The subquery matches documents whose customer is linked to the
							// salesman. No wildcard is added, so the text matches whole values
							// unless the user types % themselves.
							sqlstr=" exists (select 1 from pub_custom_to_saler_v f where f.customid = t.customid and f.employeeopcode like '"+escaped+"' )";
							cons.add(MakeupConditions.cstr(sqlstr));	    		
						}
						else
						{
							sqlstr=" exists (select 1 from pub_custom_to_saler_v f where f.customid = t.customid and f.employeename like '"+escaped+"' )";
							cons.add(MakeupConditions.cstr(sqlstr));	    
						}
				    }
				    
					// DatePicker months start at zero, hence the +1. No zero padding is added, so
					// the fifth day of March gives month 3 and day 5.
					String date1=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
					String date2=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
					HashMap condition= new HashMap();
					condition.put("fieldName", "credate");
					condition.put("opera", "oper_between");
					condition.put("value1", date1);
					// Adding 23:59:59 to the end value includes the whole last day in the range.
					condition.put("value2", date2+" 23:59:59");
					cons.add(condition);
					
					// A new search always restarts at row 0 with pages of 20 rows and drops the
					// rows already shown.
					startidx="0";
					pagerownum="20";
					requery=false;
					lastitem_requestmore=false;
			    	list1.clear();
			    	dsr.clearCondition();
			    	dsr.pushConditions(cons);
			    	// The task starts only when beforeQuery returns true.
			    	if (beforeQuery())
			    	{
			    		queryJob =new QueryTask().execute();
			    	}
				}
			}) 
            .setNegativeButton(R.string.cancel, null).create(); 
            break;
        default: 
        	dialog=super.onCreateDialog(id);
            break;
        }
        return dialog;		
    }
    
	public void nextPage()
	{
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// The offset moves forward one page. For example, "0" plus "20" gives "20".
		int nextidx= new Integer(startidx)+new Integer(pagerownum);
		startidx=String.valueOf(nextidx);

		if (beforeQuery())
		{
			queryJob = new QueryTask().execute();
		}	
	}
	
   	@Override
   	public String doQuery()
   	{
   		String errstr="";
   		// The response holds the page's rows plus totalpage and totalrows.
   		JSONObject response=dsr.requestData(startidx,pagerownum,needpagecount);
   		try
		{
   			Iterator<String>it= response.keys();
   			while (it.hasNext())
   			{
   				String key=it.next();
   				// Any error key makes the method return that text at once, and no rows are added.
   				if ("error".equals(key))
    			{
    				Object jo=response.get("error");
    				return jo.toString();
   				} 
   			}
   			JSONArray jsa=response.getJSONArray("rows");
   			String totalpage=response.getString("totalpage");
   			response.getString("totalrows");
   			if (jsa.length()>0)
   			{
   				for (int j=0; j<jsa.length(); j++)
   				{
   					JSONObject map=jsa.getJSONObject(j);
   					// The row marked 汇总合计 in rownum_ is a summary. Its total goes to
   					// sumfieldString instead of the list.
   					if (map.getString("rownum_").equals("汇总合计"))
   					{
   						sumfieldString="汇总合计:"+map.getString("total");
   					}
   					else
   					{
   						Map<String,String> m=new HashMap<String,String>();
   						SimpleUtils.getJsonValue(sbname, map, m);
   						// addRow appends the row to list1 through the adapter, so pages build up
   						// in the list.
   						addRow(list1, m, adapter);
   					}	  
   				}

   				// The current page is startidx/pagerownum+1. For example, startidx 20 with 20 rows
   				// per page is page 2, and a totalpage of 3 leaves one more page to load.
   				if (new Integer(totalpage).intValue()>(new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1))
				{
   					lastitem_requestmore=true;
				}
   				else
   				{
   					lastitem_requestmore=false;
   				}
   			}
   			else
   			{
   				// On an empty page, lastitem_requestmore keeps the false value set before the
   				// request, so the footer loads nothing more.
   				errstr="没有查找到相关信息";
   			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// The exception message is returned as the error text.
			errstr=e.getMessage();
		}
		return errstr;
	}
   	
   	public void download()
	{
		// Without queried rows, no download is requested.
		if (list1.size()==0)
		{
			mTextview.setText("还没有查询到数据，不能下载!");
		}
		else
		{
			StringBuffer sb=new StringBuffer();
			// The column names are joined with commas, and the substring below removes the
			// trailing comma.
			sb.append("sarecid");sb.append(",");
			sb.append("credate");sb.append(",");
			sb.append("customname");sb.append(",");
			sb.append("total");sb.append(",");
			sb.append("rectype");sb.append(",");
			sb.append("recmethod");sb.append(",");
			sb.append("salername");sb.append(",");
			sb.append("custommemo");sb.append(",");
			// dsr.download returns a URL string, which DownloadFileAsync then fetches.
			String urlstr=dsr.download("FuncBmssarecqueryDownLoad",sb.toString().substring(0,sb.length()-1));
			if (beforeQuery())
			{
				downloadJob=new DownloadFileAsync().execute(urlstr);
			}	
		}  	
	}
}
