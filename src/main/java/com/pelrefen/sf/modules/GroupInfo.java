/*
 * Holds one first-level module together with the list of its second-level modules, and passes add,
 * remove, size and indexed reads straight to that list. The list is stored and returned by
 * reference, so changes made through either side show up in the other.
 */
package com.pelrefen.sf.modules;

import java.util.List;

/**
 * @filename:GroupInfo
 * @description:组装好的模块信息
 * */
public class GroupInfo {
	//一级模块
	private ModuleInfo group;		
	//二级模块
	private List<ModuleInfo> child;
	/**
	 * Leaves child null; add, remove and getChildSize fail until setChild supplies a list.
	 */
	public GroupInfo(){
		
	}
	/**
	 * @param group:模块信息
	 * @param child:模块子目录信息
	 * */
	public GroupInfo(ModuleInfo group,List<ModuleInfo> child){
		this.group = group;
		this.child = child;
	}
	/**
	 * 添加一个二级模块
	 * */
	public void add(ModuleInfo module){
		child.add(module);
	}
	/**
	 * 移除一个二级模块
	 * */
	public void remove(ModuleInfo module){
		child.remove(module);
	}
	/**
	 * 移除一个二级模块
	 * */
	public void remove(int position){
		child.remove(position);
	}
	/**
	 * 二级模块大小
	 * */
	public int getChildSize(){
		return child.size();
	}
	/**
	 * 获得二级模块
	 * */
	public ModuleInfo getChild(int position){
		return child.get(position);
	}
	/**
	 * 获得一级模块信息
	 * */
	public ModuleInfo getModuleInfo(){
		return group;
	}
	/**
	 * 设置一级模块信息
	 * */
	public void setModuleInfo(ModuleInfo group){
		this.group=group;
	}
	
	public List<ModuleInfo> getChild() {
		return child;
	}
	/**
	 * 设置二级模块信息
	 * */
	public void setChild(List<ModuleInfo> child) {
		this.child = child;
	}
}
