/*
 * Keeps login state for the whole process as the Application subclass: the session id,
 * credentials, module permission string, account details and a session expiry time used by
 * isSessionValid.
 */
package com.pelrefen.util;

import android.app.Application;
import android.text.TextUtils;

public class PelrefenApp extends Application {
	/**
	 * Member start
	 */
	public String sessionid; // 用于验证后台方法的认证信息
	protected String username;
	protected String password;
	public String phonemodules; // 经销商的手机模块权限字符串
	public String sessioncustomid;
	public String account_type;
	private long mExpiresTime = 0;

	// 过期时间为1表示会话不过期
	public boolean isSessionValid() {
		// Valid only with a non-empty session id and either the expiry value 1 or a current time
		// before the expiry; the initial 0 makes any session invalid until an expiry is set.
		return !TextUtils.isEmpty(this.sessionid) && 
				(mExpiresTime == 1L || System.currentTimeMillis() < mExpiresTime);
	}

	public long getmExpiresTime() {
		return mExpiresTime;
	}

	public void setmExpiresTime(long mExpiresTime) {
		this.mExpiresTime = mExpiresTime;
	}

	public void setDefaultExpiresTime(long validHours) {
		// Hours become milliseconds in long arithmetic; for example, validHours 2 sets the expiry
		// to now plus 7,200,000 ms.
		mExpiresTime = System.currentTimeMillis() + validHours * 60 * 60 * 1000;
	}

	/**
	 * Getters and Setters start
	 */
	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getSessioncustomid() {
		return sessioncustomid;
	}

	public void setSessioncustomid(String sessioncustomid) {
		this.sessioncustomid = sessioncustomid;
	}

	public String getAccount_type() {
		return account_type;
	}

	public void setAccount_type(String account_type) {
		this.account_type = account_type;
	}

	public String getPhonemodules() {
		return phonemodules;
	}

	public void setPhonemodules(String phonemodules) {
		this.phonemodules = phonemodules;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) {
		this.password = pwd;
	}

}
