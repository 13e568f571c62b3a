package com.pelrefen.util;

/**
 * @filename: ConstSet.java
 * @description:系统全局常量
 * */
public class ConstSet {
	//BA接口地址
	public static String base = "https://redirect.example/scmapp";
	//下载APP文件地址
	public static String downloadappurl = "https://www.example/phoneapp/android";
	//网页版地址
	public static String weburl = "http://203.0.113.10:5555/bs/ql.html";
}
