/*
 * Holds the login name and vcode that FaceGetCommitActivity sends with each request.
 */
package com.fenbetor.mobile.bios.sys;

/**
 * 登录用户
 */
public class User {
	private String loginname;
	private String vcode;

	public String getLoginname() {
		return loginname;
	}

	public String getVcode() {
		return vcode;
	}
}
