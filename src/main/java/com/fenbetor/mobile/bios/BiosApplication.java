/*
 * Starts the face engine once per app process, in onCreate, before any screen can use it.
 */
package com.fenbetor.mobile.bios;

import android.app.Application;

import com.weltarix.processor.RecoAliveProcessor;

/**
 * 程序启动：初始化人脸引擎
 */
public class BiosApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		RecoAliveProcessor.getInstance().init(this);
	}
}
