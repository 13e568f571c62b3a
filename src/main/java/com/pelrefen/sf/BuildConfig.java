package com.pelrefen.sf;

/** 自动生成的常量类
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
