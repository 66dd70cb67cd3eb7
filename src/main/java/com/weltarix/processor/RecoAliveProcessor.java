package com.weltarix.processor;

import android.content.Context;
import android.graphics.Rect;

import com.weltarix.data.DataWrapper;

import java.util.List;

/**
 * The face engine as the screens use it: detection and liveness over MMFaceDetector.
 */
public class RecoAliveProcessor {
	public static final int ALIVE_TYPE_HEAD_SHAKING = 0;
	public static final int ALIVE_TYPE_MOUTH_OPEN_CLOSE = 1;
	public static final int ALIVE_TYPE_EYE_BLINK = 2;

	/** The engine's asset folder, copied to the app's files folder at start. */
	private static final String ASSETS_DIR = "detection_face";

	private static RecoAliveProcessor sInstance;

	private final MMFaceDetector mDetector = MMFaceDetector.getInstance();

	public static synchronized RecoAliveProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new RecoAliveProcessor();
		}
		return sInstance;
	}

	/**
	 * Copies the engine's assets and opens the detector on the app's files folder.
	 */
	public boolean init(Context context) {
		mDetector.copyAssetsFiles(context, ASSETS_DIR);
		return mDetector.MMInit(context, context.getFilesDir().getAbsolutePath());
	}

	public void faceConfig(float threshold, int minFaceWidth, int maxFaceWidth) {
		mDetector.MMConfig(threshold, minFaceWidth, maxFaceWidth);
	}

	public List<DataWrapper.MFaceRect> faceDetect(ImageHolder holder) {
		return mDetector.faceDetect(holder);
	}

	/**
	 * This engine judges liveness from head poses whatever action is prompted.
	 */
	public List<DataWrapper.MFaceRect> aliveDetect(ImageHolder holder, int aliveType, Rect roi, long time) {
		return mDetector.faceAliveDetectROI(holder, roi);
	}

	public void reset() {
		mDetector.reset();
	}

	public boolean isAlive() {
		return mDetector.isAlive();
	}
}
