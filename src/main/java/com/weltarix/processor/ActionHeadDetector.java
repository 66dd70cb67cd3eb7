package com.weltarix.processor;

/**
 * Head-shaking liveness: alive once the face has been seen frontal and turned both left and
 * right since the last reset.
 */
class ActionHeadDetector {
	private int mFrontIndex = 0;
	private int mLeftIndex = 1;
	private int mRightIndex = 2;
	private boolean mSeenFront;
	private boolean mSeenLeft;
	private boolean mSeenRight;

	public void setModelIndexs(int front, int left, int right) {
		mFrontIndex = front;
		mLeftIndex = left;
		mRightIndex = right;
	}

	public boolean checkAlive(NativeFaceDetector.MMRect rect, long time) {
		mSeenFront |= rect.model_index == mFrontIndex;
		mSeenLeft |= rect.model_index == mLeftIndex;
		mSeenRight |= rect.model_index == mRightIndex;
		return mSeenFront && mSeenLeft && mSeenRight;
	}

	public void reset() {
		mSeenFront = false;
		mSeenLeft = false;
		mSeenRight = false;
	}
}
