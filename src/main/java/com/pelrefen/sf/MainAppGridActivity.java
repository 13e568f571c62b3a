/*
 * Shows the phone's modules as an icon grid and opens a tapped module as a tab in MainActivity's
 * shared tab host, keeping the open modules across state loss. onCreate turns the JSON module list
 * from the application object into maps for a SimpleAdapter and appends a fixed web entry. The
 * click listener checks a tapped map against the static currentModules list, then either switches
 * to that module's tab or opens a new one, closing the oldest when the bar is full.
 * onSaveInstanceState writes a copy of that list and the current tab tag, and
 * onRestoreInstanceState appends the saved maps after onCreate has cleared the list, then rebuilds
 * their tabs.
 */
package com.pelrefen.sf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.SimpleUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAppGridActivity extends BaseActivity {
	private SimpleAdapter saMenuItem;	
	private PelrefenApp appstate;
	/**
	 * Backs the grid adapter; each map holds ItemImage, ItemText, module_id and mainclassname.
	 */
	ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Holds the maps of opened modules in opening order; index 0 is the oldest and is evicted
	 * first.
	 */
	public static ArrayList<HashMap<String, Object>> currentModules = new ArrayList<HashMap<String, Object>>();
	
	public static final String PELREFEN_ALL_TAB="pelrefen_all_tab";
	/**
	 * These are the bundle keys for the saved module list and the tag of the current tab.
	 */
	public static final String PELREFEN_CURRENT_MODULES="pelrefen_currentModules";
	public static final String PELREFEN_CURRENT_TAB="pelrefen_currentTab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maingridview);
		GridView gridview = (GridView) findViewById(R.id.GridView);
        rs = getResources();

		appstate = (PelrefenApp) getApplicationContext();
		
		// onCreate runs before onRestoreInstanceState, so saved modules are added to an emptied
		// list.
		currentModules.clear();
		JSONArray js = new JSONArray();
		try {
			String module_str = appstate.getPhonemodules();
			js = new JSONArray(module_str);
	        		
			for (int i = 0; i < js.length(); i++) {
				JSONObject m = (JSONObject) js.get(i);

				// Every entry must hold all six keys. A missing key throws JSONException, which
				// ends the loop; the grid then shows only the entries parsed so far, and the web
				// entry below is skipped too.
				String pmodule_id = (String)  m.get("pmodule_id") ;

				String pmodulename = (String) m.get("pmodulename") ;

				String appname = (String) m.get("appname") ;

				String mainclassname = (String)  m.get("mainclassname");

				String module_id = (String)  m.get("module_id");

				String iconname = (String)  m.get("icon");
				
				
				 HashMap<String, Object> map = new HashMap<String, Object>();  
				 
				 if(iconname!=null&&!"".equals(iconname)){
					 // Resolve the drawable id from the icon's file name, falling back to the default icon
					 Class draw = R.drawable.class;
					 // Only the text before the first dot is kept: "abc.png" becomes "abc", which
					 // is looked up as R.drawable.abc.
					 iconname = iconname.split("\\.")[0];
					 int imgid=R.drawable.module;
						try {

							Field field = draw.getDeclaredField(iconname);
							// The field is static, so the argument passed to getInt is ignored.
							// Any lookup failure leaves imgid at R.drawable.module.
							imgid=field.getInt(iconname);
						} catch (SecurityException e) {
						} catch (NoSuchFieldException e) {
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						}
		            map.put("ItemImage", imgid);  
				 }else
				 {
					 map.put("ItemImage", R.drawable.module); 
				 }
	            
	            map.put("ItemText", appname);  
	            map.put("module_id", module_id);  
	            map.put("mainclassname", mainclassname);  
	            meumList.add(map);  
	        }  
			 // The fixed web entry is appended last, and only after the whole array has parsed.
			 HashMap<String, Object> mapw = new HashMap<String, Object>();  
				 mapw.put("ItemImage", R.drawable.safari); 
	            
	            mapw.put("ItemText", "网页版");  
	            mapw.put("module_id", "webmbms");  
	            mapw.put("mainclassname", "com.pelrefen.Activity.func.webmbms.queryActivity");  
	            meumList.add(mapw);
	        } catch (JSONException e) {
			e.printStackTrace();
		}
        
  
        

        // SimpleAdapter binds only ItemImage, a resource id, and ItemText; the other keys are read
        // in the click listener.
        saMenuItem = new SimpleAdapter(this, meumList,        
        		R.layout.maingridview_item,  
                new String[] {"ItemImage","ItemText"},   
                new int[] {R.id.ItemImage,R.id.ItemText});

        
        gridview.setAdapter(saMenuItem);
        
      			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      				@Override
      				public void onItemClick(AdapterView<?> parent, View view,
      						int position, long id) {
      					// getItem returns the same map object that was stored in meumList.
      					HashMap bi=(HashMap)saMenuItem.getItem(position);
      					// HashMap.equals compares contents, so a map restored from the bundle
      					// matches the grid map that holds the same entries.
      					if(!currentModules.contains(bi)){
      						
      						String moduleid=(String)bi.get("module_id");
      						String mainclassname=(String)bi.get("mainclassname");
      						Intent intent=null;
      						try {
      							intent = new Intent(MainAppGridActivity.this,Class.forName(mainclassname));
      						} catch (ClassNotFoundException e) {
      							Toast.makeText(MainAppGridActivity.this, "需要更新客户端才能使用", Toast.LENGTH_SHORT).show();
      							e.printStackTrace();
      							// The return leaves the tabs and currentModules untouched.
      							return;
      						}
      						// The limit is checked only for modules not yet open and in this build.
      						// With four or more tabs, the oldest opened module is closed before the
      						// new one is added.
      						if(MainActivity.mPelrefenTabHost.getTabWidget().getChildCount()>=4){
      							Map m=currentModules.get(0);
      							currentModules.remove(0);
      							MainActivity.closeOneTag((String)m.get("module_id"),MainAppGridActivity.this);
      						}
      						// Appending keeps the oldest module at index 0 for the eviction above.
      						currentModules.add(bi);
      						TabHost.TabSpec layout2spec = MainActivity.mPelrefenTabHost.newTabSpec(moduleid);
      						layout2spec.setIndicator((String)bi.get("ItemText"),
      								rs.getDrawable(R.drawable.option_normal_n));
      						layout2spec.setContent(intent);
      						MainActivity.mPelrefenTabHost.addTab(layout2spec);

      						// The new tab is last, so count minus one selects it.
      						MainActivity.mPelrefenTabHost.setCurrentTab(MainActivity.mPelrefenTabHost.getTabWidget().getChildCount()-1);
      						TextView tv = (TextView) MainActivity.mPelrefenTabHost.getCurrentTabView()
      								.findViewById(android.R.id.title);
      						tv.setTextColor(Color.rgb(255, 255, 255));
      						android.view.ViewGroup.LayoutParams lp=tv.getLayoutParams();
      						// The title height comes from SimpleUtils.dip2px with 30, and the icon
      						// height below from 20.
      						lp.height=SimpleUtils.dip2px(MainAppGridActivity.this, 30);
      						
      						ImageView iv=(ImageView) MainActivity.mPelrefenTabHost.getCurrentTabView().findViewById(android.R.id.icon);
      						android.view.ViewGroup.LayoutParams ivlp=iv.getLayoutParams();
      						ivlp.height=SimpleUtils.dip2px(MainAppGridActivity.this, 20);
      						MainActivity.list.add(layout2spec);
      						
      					}else{
      						// The tab tag is the module id given to newTabSpec when the tab was
      						// opened.
      						MainActivity.mPelrefenTabHost.setCurrentTabByTag((String)bi.get("module_id"));
      					}
      					
      				}
      			});
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved modules are appended to the static list, then a tab is added for every entry
		// in that list whose screen is in this build; the others are dropped from the list.
		if (savedInstanceState == null) return;
		if(savedInstanceState.containsKey(MainAppGridActivity.PELREFEN_CURRENT_MODULES)){
			ArrayList<HashMap<String, Object>> tmp=(ArrayList<HashMap<String, Object>>)(savedInstanceState.getSerializable(MainAppGridActivity.PELREFEN_CURRENT_MODULES));
			if(tmp.size()>0){
				// Appended maps follow whatever entries the list already holds.
				MainAppGridActivity.currentModules.addAll(tmp);
			}
				// Iterating over a copy lets entries be removed from currentModules inside the
				// loop without a ConcurrentModificationException.
				for(HashMap<String, Object> bi:new ArrayList<HashMap<String, Object>>(currentModules)){
					
					String moduleid=(String)bi.get("module_id");
					String mainclassname=(String) bi.get("mainclassname");
					Intent intent=null;
					try {
						intent = new Intent(MainAppGridActivity.this,Class.forName(mainclassname));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						// Removing the entry keeps the list in step with the tabs actually
						// rebuilt.
						currentModules.remove(bi);
						continue;
					}
					TabHost.TabSpec layout2spec = MainActivity.mPelrefenTabHost.newTabSpec(moduleid);
					layout2spec.setIndicator((String)bi.get("ItemText"),
							rs.getDrawable(R.drawable.option_normal_n));
					layout2spec.setContent(intent);
					MainActivity.mPelrefenTabHost.addTab(layout2spec);
					// Each restored tab is selected in turn; the saved current tab is selected after
					// the loop.
					MainActivity.mPelrefenTabHost.setCurrentTab(MainActivity.mPelrefenTabHost.getTabWidget().getChildCount()-1);
					TextView tv = (TextView) MainActivity.mPelrefenTabHost.getCurrentTabView()
							.findViewById(android.R.id.title);
					tv.setTextColor(Color.rgb(255, 255, 255));
					android.view.ViewGroup.LayoutParams lp=tv.getLayoutParams();
					lp.height=SimpleUtils.dip2px(MainAppGridActivity.this, 30);
					
					ImageView iv=(ImageView) MainActivity.mPelrefenTabHost.getCurrentTabView().findViewById(android.R.id.icon);
					android.view.ViewGroup.LayoutParams ivlp=iv.getLayoutParams();
					ivlp.height=SimpleUtils.dip2px(MainAppGridActivity.this, 20);
					MainActivity.list.add(layout2spec);
				}
				// Restores the saved selection after the loop has selected each rebuilt tab in
				// turn.
				MainActivity.mPelrefenTabHost.setCurrentTabByTag(savedInstanceState.getString(MainAppGridActivity.PELREFEN_CURRENT_TAB));
			}
		}
	
	@Override
	public void onBackPressed() {
		
		// The confirmation dialog's positive button finishes the activity; its negative button
		// only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定退出？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).show();
	}

	
	private Resources rs;

	@Override
	public String doQuery() {
		return null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the open modules and the current tab tag; onRestoreInstanceState reads both back.
		// A copy, because onCreate clears the static list while the bundle may still hold it.
		outState.putSerializable(MainAppGridActivity.PELREFEN_CURRENT_MODULES, new ArrayList<HashMap<String, Object>>(currentModules));
		// The current tab's tag is read back by onRestoreInstanceState to select the same tab
		// again.
		outState.putString(MainAppGridActivity.PELREFEN_CURRENT_TAB, MainActivity.mPelrefenTabHost.getCurrentTabTag());
		
		super.onSaveInstanceState(outState);
	}
}
