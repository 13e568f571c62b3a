/*
 * Builds the home module menu: it parses the JSON module list held by the application object into
 * groups, shows them in an expandable list, and opens a tapped module as a tab in MainActivity's
 * shared tab host. onCreate fills the group list that MainAppExpandableListAdapter reads, and
 * onChildClick reads entries back through that adapter. The static currentModules list records the
 * modules opened as tabs, in opening order; it is cleared on every onCreate, and its first entry
 * is the one closed when the tab limit is reached. rebuildTabWidget adds a home tab plus one tab
 * per entry in that list, then restyles every tab.
 */
package com.pelrefen.sf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.sf.modules.GroupInfo;
import com.pelrefen.sf.modules.ModuleInfo;
import com.pelrefen.util.PelrefenApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAppActivity extends Activity implements ExpandableListView.OnGroupClickListener,ExpandableListView.OnChildClickListener{
	private ExpandableListView appList;	
	/**
	 * Holds the groups in the order onCreate builds them; the adapter keeps this same list, so it
	 * is filled before the adapter is created.
	 */
	private List<GroupInfo> group;

	private PelrefenApp appstate;
	private MainAppExpandableListAdapter listAdapter = null;
	/**
	 * Static, so it outlives this instance; the contains check in onChildClick relies on
	 * ModuleInfo.equals.
	 */
	public static List<ModuleInfo> currentModules = new ArrayList<ModuleInfo>();



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainapp);
		appList = (ExpandableListView) findViewById(R.id.appList);
		
		// Must run before parsing, because addGroup appends to the list created here.
		init();
		appstate = (PelrefenApp) getApplicationContext();
		appList.setGroupIndicator(getResources().getDrawable(
				R.drawable.expandablelistviewselector));
		
		// onChildClick and rebuildTabWidget read rs, so both depend on onCreate having run first.
		rs = getResources();
		// Only the list is cleared here; tabs opened by an earlier instance are not closed.
		currentModules.clear();
		
		String module_str = appstate.getPhonemodules();
		

		GroupInfo groups = null;
		JSONArray js = new JSONArray();
		List<ModuleInfo> m_childList = new ArrayList<ModuleInfo>();
		try {
			js = new JSONArray(module_str);
			String tmppid = "";
			// Consecutive entries with the same parent id share one group. For parent ids A, A, B:
			// the first entry creates group A, the second appends to it, and the third closes A
			// and opens B, which is closed after the loop. For A, B, A, the result is three
			// groups.
			for (int i = 0; i < js.length(); i++) {
				JSONObject m = (JSONObject) js.get(i);
				

				
				
				// Every entry must hold these five keys. A missing key throws JSONException, which
				// ends parsing: groups closed earlier stay in the list, and the group in progress
				// is dropped.
				String pmodule_id = (String)  m.get("pmodule_id") ;

				String pmodulename = (String) m.get("pmodulename") ;

				String appname = (String) m.get("appname") ;

				String mainclassname = (String)  m.get("mainclassname");

				String module_id = (String)  m.get("module_id");
				
				
				ModuleInfo m_child = newModuleInfo(module_id, R.drawable.option_selected,
						appname, mainclassname);

				
				// Entries are grouped by consecutive parent module ids
				if ("".equals(tmppid) || tmppid.equals(pmodule_id)) {
					
					// Only the first entry finds groups null; later entries with the same parent
					// id just append to the open group.
					if (groups == null) {

						groups = new GroupInfo();

						ModuleInfo m_parent = newModuleInfo(pmodule_id,
								R.drawable.icon, pmodulename, null);

						groups.setModuleInfo(m_parent);

					}

					m_childList.add(m_child);
				} else {

					// groups is never null here, because the first entry always takes the branch
					// above and creates it.
					groups.setChild(m_childList);
					addGroup(groups);

					m_childList = new ArrayList<ModuleInfo>();
					groups = new GroupInfo();

					ModuleInfo m_parent = newModuleInfo(pmodule_id,
							R.drawable.icon, pmodulename, null);

					groups.setModuleInfo(m_parent);

					m_childList.add(m_child);

				}

				tmppid = pmodule_id;
			}

			// groups is null only when the array is empty, in which case the list stays empty.
			if (groups != null) {

				groups.setChild(m_childList);
				addGroup(groups);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		

		
		listAdapter = new MainAppExpandableListAdapter(this, group);
		appList.setOnChildClickListener(this);
		appList.setOnGroupClickListener(this);
		appList.setAdapter(listAdapter);

	}
	
	private void init() {
		group = new ArrayList<GroupInfo>();

	}
	
	private void addGroup(GroupInfo g) {
		group.add(g);
	}
	
	private static ModuleInfo newModuleInfo(String moduleid, int pic,String modulename, String mainclass) {
		return new ModuleInfo(moduleid, pic, modulename, mainclass);
	}
	
	/**
	 * Returning false leaves the list's default expand and collapse behaviour in place.
	 */
	public boolean onGroupClick(ExpandableListView parent,  View v,int groupPosition, long id) {
		return false;
	}


	private Resources rs;
	
	
	@Override
	public boolean onChildClick(ExpandableListView v, View convertView,int groupPosition, int childPosition, long id) {
		// The adapter returns the ModuleInfo object held in the group list built in onCreate.
		ModuleInfo bi=(ModuleInfo)listAdapter.getChild(groupPosition, childPosition);
		if(!currentModules.contains(bi)){
			String moduleid=bi.getModuleid();
			
			Intent intent=null;
			try {
				intent = new Intent(this,Class.forName(bi.getMainclass()));
			} catch (ClassNotFoundException e) {
				// If the module's class is not in this build, a toast is shown and true is
				// returned, leaving the tabs and currentModules unchanged.
				Toast.makeText(this, "需要更新客户端才能使用", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return true;
			}
			// With four or more tabs, the oldest opened module is closed before the new one is
			// added. For example, a bar with four tabs drops one and gains one, so it stays at
			// four.
			if(MainActivity.mPelrefenTabHost.getTabWidget().getChildCount()>=4){
				ModuleInfo m=currentModules.get(0);
				currentModules.remove(0);
				MainActivity.closeOneTag(m.getModuleid(),this);
			}
			// Appending keeps index 0 as the oldest open module, which is the one evicted next.
			currentModules.add(bi);
			Bundle myBundelForName = new Bundle();  
	        // Each module screen receives the application's session id as the "sessionid" extra.
	        myBundelForName.putString("sessionid",appstate.getSessionid()); 
	        intent.putExtras(myBundelForName);
			TabHost.TabSpec layout2spec = MainActivity.mPelrefenTabHost.newTabSpec(moduleid);
			layout2spec.setIndicator(bi.getModulename(),
					rs.getDrawable(R.drawable.option_normal_n));
			layout2spec.setContent(intent);
			MainActivity.mPelrefenTabHost.addTab(layout2spec);
			// The tab just added is last, so count minus one selects it.
			MainActivity.mPelrefenTabHost.setCurrentTab(MainActivity.mPelrefenTabHost.getTabWidget().getChildCount()-1);
			TextView tv = (TextView) MainActivity.mPelrefenTabHost.getCurrentTabView()
					.findViewById(android.R.id.title);
			tv.setTextColor(Color.rgb(255, 255, 255));
			android.view.ViewGroup.LayoutParams lp=tv.getLayoutParams();
			// The height is set to 25 pixels by changing the existing layout params in place.
			lp.height=25;
			MainActivity.list.add(layout2spec);
		}else{
			MainActivity.mPelrefenTabHost.setCurrentTabByTag(bi.getModuleid());
		}
		return true;
	}
	
	/**
	 * Adds a home tab tagged "layout1" whose content is this activity, then one tab per entry of
	 * currentModules in list order, each with the sessionid extra. It then walks every tab in the
	 * widget: the selected tab gets the pressed background and the others the normal one, and each
	 * title and icon is given white text and a height of 25.
	 */
	public void rebuildTabWidget(){
		
		
		Intent layout1intent = new Intent();  
		layout1intent.setClass(this, MainAppActivity.class);
		
		TabHost.TabSpec layout1spec = MainActivity.mPelrefenTabHost.newTabSpec("layout1");
		layout1spec.setIndicator("首页",rs.getDrawable(R.drawable.icon_1_n));
		layout1spec.setContent(layout1intent); 
		MainActivity.mPelrefenTabHost.addTab(layout1spec);
		
		for(int i=0;i<currentModules.size();i++){
			ModuleInfo bi=currentModules.get(i);
			String moduleid=bi.getModuleid();
			
			Intent intent=null;
			try {
				intent = new Intent(this,Class.forName(bi.getMainclass()));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			Bundle myBundelForName = new Bundle();  
	        myBundelForName.putString("sessionid",appstate.getSessionid()); 
	        intent.putExtras(myBundelForName);
			TabHost.TabSpec layout2spec = MainActivity.mPelrefenTabHost.newTabSpec(moduleid);
			layout2spec.setIndicator(bi.getModulename(),
					rs.getDrawable(R.drawable.option_normal_n));
			layout2spec.setContent(intent);
			MainActivity.mPelrefenTabHost.addTab(layout2spec);
			
		}
		TabWidget mTabWidget = MainActivity.mPelrefenTabHost.getTabWidget();
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			View view = mTabWidget.getChildAt(i);
			// Only the tab whose index equals the host's current tab gets the pressed background.
			if(MainActivity.mPelrefenTabHost.getCurrentTab()==i){
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_d));
			}else{
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_n));
			}
			TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.rgb(255, 255, 255));
			android.view.ViewGroup.LayoutParams lp=tv.getLayoutParams();
			lp.height=25;
			
			ImageView iv=(ImageView) mTabWidget.getChildAt(i).findViewById(android.R.id.icon);
			android.view.ViewGroup.LayoutParams ivlp=iv.getLayoutParams();
			ivlp.height=25;
		}
	}
	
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


}
