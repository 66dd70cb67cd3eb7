package com.weltarix.processor;

/**
 * One NV21 frame and its size.
 */
public class ImageHolder {
	private byte[] mImageData;
	private int mWidth;
	private int mHeight;

	/**
	 * format is the frame's pixel format code; frames here are always NV21, so it is not kept.
	 */
	public ImageHolder(byte[] data, int width, int height, int format) {
		mImageData = data;
		mWidth = width;
		mHeight = height;
	}

	public byte[] getImageData() {
		return mImageData;
	}

	public void setImageData(byte[] data) {
		mImageData = data;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * The width rounded up to a multiple of 16: the row stride of the gray buffer.
	 */
	public int getWidth16() {
		return (mWidth + 15) / 16 * 16;
	}

	/**
	 * Copies the luma plane of holder into dst, one row every getWidth16() bytes.
	 */
	public static void convertToGray8(ImageHolder holder, byte[] dst) {
		int width = holder.getWidth();
		int stride = holder.getWidth16();
		byte[] src = holder.getImageData();
		for (int y = 0; y < holder.getHeight(); y++) {
			System.arraycopy(src, y * width, dst, y * stride, width);
		}
	}
}
