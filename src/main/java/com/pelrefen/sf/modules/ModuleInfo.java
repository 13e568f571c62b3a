/*
 * Plain data holder for one module: an id, an icon resource id, a display name and a main class
 * name, each read and replaced through getters and setters.
 */
package com.pelrefen.sf.modules;

/**
 * @filename:ModuleInfo
 * @description:模块信息
 * */
public class ModuleInfo {
	//模块id
	private String moduleid;
	//模块图标id
	private int imageId;
	//模块名称
	private String modulename;
	//主类名称
	private String mainclass;

	public String getMainclass() {
		return mainclass;
	}

	public void setMainclass(String mainclass) {
		this.mainclass = mainclass;
	}
	/**
	 * The only constructor, so every instance starts with all four values; none are checked for
	 * null.
	 */
	public ModuleInfo(String moduleid,int imageId,String modulename,String mainclass){
		this.moduleid = moduleid;
		this.imageId = imageId;
		this.modulename = modulename;
		this.mainclass = mainclass;
	}
	public int getImageId() {
		return imageId;
	}
	public String getModuleid() {
		return moduleid;
	}
	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}
	public String getModulename() {
		return modulename;
	}
	public void setModulename(String modulename) {
		this.modulename = modulename;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

}
