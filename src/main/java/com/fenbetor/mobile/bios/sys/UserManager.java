/*
 * Shares one holder of the current User across the app; callers must null-check getUser(), as
 * FaceGetCommitActivity does.
 */
package com.fenbetor.mobile.bios.sys;

/**
 * 当前登录用户；本程序没有登录界面，未登录时为 null。
 */
public class UserManager {
	private static final UserManager instance = new UserManager();
	private User user;

	public static UserManager getInstance() {
		return instance;
	}

	public User getUser() {
		return user;
	}
}
