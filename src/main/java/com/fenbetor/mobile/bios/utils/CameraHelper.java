/*
 * Combines a camera's mounting angle from Camera.getCameraInfo with the screen rotation to get the
 * preview display angle and the angle that uprights a captured frame.
 */
package com.fenbetor.mobile.bios.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 摄像头角度计算
 */
public class CameraHelper {

	/**
	 * 下次打开的摄像头：保存的选择
	 */
	public static int getFutureCameraId(Activity activity) {
		return CameraSetting.getCameraId(activity.getApplicationContext());
	}

	/**
	 * setDisplayOrientation 的角度。orentation 为 Surface.ROTATION_0..270 时按它计算，否则按当前屏幕方向。
	 */
	public static int getDisplayRotation(Activity activity, int cameraId, int orentation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getScreenDegrees(activity, orentation);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so the angle is negated, e.g. orientation 270 with the
			// screen at 90 gives (360 - 0) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Adding 360 keeps the result non-negative, e.g. orientation 90 with the screen at 270
		// gives 180.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * 预览帧顺时针旋转多少度成为正向图像
	 */
	public static int getImageRotation(Activity activity, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getScreenDegrees(activity, -1);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private static int getScreenDegrees(Activity activity, int orentation) {
		int rotation = orentation;
		// Values outside 0..3, such as the "-1" default of Attribute.CAMERA_ORENTATION, fall back
		// to the display's rotation.
		if (rotation < Surface.ROTATION_0 || rotation > Surface.ROTATION_270) {
			rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		}
		return rotation * 90;
	}
}
