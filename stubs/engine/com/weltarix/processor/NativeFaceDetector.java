/*
 * STAND-IN for the face engine vendor's native detector library (not available here).
 * It keeps the Java entry points that MMFaceDetector calls and does a plain detection of its own:
 * the face is the bounding box of the bright pixels (>= 200) of the gray frame, inside the ROI
 * when one is set, and its pose (model index) comes from how the bright pixels split between the
 * box's halves. No model file is read. The licence server call always refuses.
 */
package com.weltarix.processor;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class NativeFaceDetector {

	public static class MMRect {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public int model_index;
	}

	private static final int BRIGHT = 200;
	/** Error code of the licence server call: no licence server is reachable from here. */
	private static final int LICENSE_REFUSED = -1;

	private static class Config {
		int minFaceWidth = 0;
		int maxFaceWidth = Integer.MAX_VALUE;
		int[] roi;
	}

	private static final Map<Integer, Config> sHandles = new HashMap<Integer, Config>();
	private static int sNextHandle = 0;

	public static int LicenseServerConfig(String ip, int port) {
		return LICENSE_REFUSED;
	}

	public static synchronized int MMInit(byte[] co, String[] models, int[] indices, String licenseDir,
			Context context) {
		int handle = sNextHandle++;
		sHandles.put(handle, new Config());
		return handle;
	}

	public static synchronized void MMFinalize(int handle) {
		sHandles.remove(handle);
	}

	public static synchronized void MMConfig(int handle, float[] thresholds, int minFaceWidth,
			int maxFaceWidth) {
		Config config = sHandles.get(handle);
		if (config != null) {
			config.minFaceWidth = minFaceWidth;
			config.maxFaceWidth = maxFaceWidth;
		}
	}

	public static int MMAliveDetectEnabled() {
		return 1;
	}

	public static synchronized void MMSetROI(int handle, int left, int top, int right, int bottom) {
		Config config = sHandles.get(handle);
		if (config != null) {
			config.roi = new int[] { left, top, right, bottom };
		}
	}

	public static synchronized void MMClearROI(int handle) {
		Config config = sHandles.get(handle);
		if (config != null) {
			config.roi = null;
		}
	}

	public static MMRect[] MMDetectGray(int handle, byte[] gray, int width16, int height) {
		return detect(handle, gray, width16, height);
	}

	public static MMRect[] MMAliveDetectGrayWithoutMerge(int handle, byte[] gray, int width16, int height) {
		return detect(handle, gray, width16, height);
	}

	private static MMRect[] detect(int handle, byte[] gray, int width16, int height) {
		Config config;
		synchronized (NativeFaceDetector.class) {
			config = sHandles.get(handle);
		}
		if (config == null) {
			return new MMRect[0];
		}
		int x0 = 0, y0 = 0, x1 = width16, y1 = height;
		int[] roi = config.roi;
		if (roi != null) {
			x0 = Math.max(0, roi[0]);
			y0 = Math.max(0, roi[1]);
			x1 = Math.min(width16, roi[2]);
			y1 = Math.min(height, roi[3]);
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((gray[y * width16 + x] & 0xff) >= BRIGHT) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return new MMRect[0];
		}
		MMRect rect = new MMRect();
		rect.left = left;
		rect.top = top;
		rect.right = right + 1;
		rect.bottom = bottom + 1;
		int width = rect.right - rect.left;
		if (width < config.minFaceWidth || width > config.maxFaceWidth) {
			return new MMRect[0];
		}
		int mid = rect.left + width / 2;
		long leftCount = 0, rightCount = 0;
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				if ((gray[y * width16 + x] & 0xff) >= BRIGHT) {
					if (x < mid) {
						leftCount++;
					} else {
						rightCount++;
					}
				}
			}
		}
		if (leftCount * 2 > rightCount * 3) {
			rect.model_index = 1;
		} else if (rightCount * 2 > leftCount * 3) {
			rect.model_index = 2;
		}
		return new MMRect[] { rect };
	}
}
