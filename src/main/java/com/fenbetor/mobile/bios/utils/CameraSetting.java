/*
 * Saves and reads the chosen camera id in a private SharedPreferences file; with nothing saved,
 * getCameraId returns 0.
 */
package com.fenbetor.mobile.bios.utils;

import android.content.Context;

/**
 * 保存所选摄像头
 */
public class CameraSetting {
	private static final String PREFS = "camera.ini";
	private static final String KEY_CAMERA_ID = "CAMERA_ID";

	public static void setCameraId(Context context, int cameraId) {
		// commit() writes synchronously, so a read that follows sees the new id.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_CAMERA_ID, cameraId).commit();
	}

	public static int getCameraId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CAMERA_ID, 0);
	}
}
