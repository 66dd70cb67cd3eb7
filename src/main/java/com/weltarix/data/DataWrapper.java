package com.weltarix.data;

/**
 * Detection results handed from the engine to the screens.
 */
public class DataWrapper {

	/**
	 * A detected face box; isFrontal tells whether the frontal model found it.
	 */
	public static class MFaceRect extends ImageStruct.ImageResult.FaceRect {
		public boolean isFrontal;

		MFaceRect(boolean frontal, int left, int top, int right, int bottom) {
			super("face", left, top, right, bottom);
			isFrontal = frontal;
		}
	}

	public static MFaceRect createMFaceRect(boolean frontal, int left, int top, int right, int bottom) {
		return new MFaceRect(frontal, left, top, right, bottom);
	}
}
