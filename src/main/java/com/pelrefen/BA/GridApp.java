/*
 * Holds a grid's settings as private string and flag fields, none of which has an accessor in this
 * class. Only the grid code comes from the constructor; every other field keeps its initializer
 * value.
 */
package com.pelrefen.BA;

import java.util.ArrayList;

public class GridApp {
	private String grid;
	private String jsonColumn; 
	private String dataSource; 
	private String jsonReader;
	private String gridPaneltype;
	private String totalrows;
	private String pageRowNum;
	private String totalpage;
	private String querymoduleid;
	private String sumfieldnames;
	private String stagetype;
	private String stageid;
	private String stagedata;
	private String dataSetRequest;
	
	private String queryType;
	private String needpagecount;
	private String base;
	private String alignRregion;
	private ArrayList childs;
	private String gridheight="500";
	private String downloadmoduleid;
	private String gridRoleVisitColumns;
	private String toolbarComposite;
	private String singleSelected;//是否单选
	private String gridreadonly;
	private String autoQuery;
	
	private String currentPageIndex = "1";
	private boolean isQueryLastPage = false;
	private String clicksToEdit = "2";
	private boolean _needLoad = false;
	private boolean hiddenpagecount = true;
	private String checkbox="0";
	private String defaulttoolbar;

	private  String SERVLET_URL = base + "/extjsgridQueryServlet/";
	private  String ACTION_INIT = "init";
	private  String ACTION_QUERY = "query";
	private  String ACTION_DOWNLOAD = base + "/downloadservlet";
	private String gridcode;
	
	/**
	 * childs starts as an empty list rather than null, and gridcode is the only value taken from
	 * the caller.
	 */
	public GridApp(String gridcode){
		this.gridcode=gridcode;
		childs=new ArrayList();
	}
	
	/**
	 * Has an empty body, so calling it changes no field.
	 */
	public void init(){
		
	}
}
