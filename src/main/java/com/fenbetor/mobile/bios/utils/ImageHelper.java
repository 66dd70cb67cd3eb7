/*
 * Rotates NV21 frames in quarter turns, moving both planes through one index mapping.
 */
package com.fenbetor.mobile.bios.utils;

/**
 * NV21 图像处理
 */
public class ImageHelper {

	/**
	 * 将 NV21 图像顺时针旋转 0、90、180 或 270 度；90 和 270 度时宽高互换。
	 */
	public static byte[] rotateYUV420sp(byte[] src, int width, int height, int angle) {
		angle = ((angle % 360) + 360) % 360;
		if (angle == 0) {
			return src;
		}
		byte[] dst = new byte[src.length];
		int frame = width * height;
		boolean swap = angle == 90 || angle == 270;
		int dw = swap ? height : width;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				dst[target(x, y, width, height, angle, dw)] = src[y * width + x];
			}
		}
		// 色度：每个 2x2 块一对 V、U，按半尺寸平面旋转
		int cw = width / 2;
		int ch = height / 2;
		int cdw = swap ? ch : cw;
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				// A chroma row holds width/2 pairs, which is width bytes in all, so pair (x, y)
				// starts at frame + y*width + 2x.
				int s = frame + y * width + x * 2;
				int d = frame + target(x, y, cw, ch, angle, cdw) * 2;
				dst[d] = src[s];
				dst[d + 1] = src[s + 1];
			}
		}
		return dst;
	}

	/**
	 * Maps (x, y) in a w-by-h plane to an index in the rotated plane with row length dw; at 90
	 * degrees with w=4, h=2 and dw=2, pixel (0,0) goes to index 1, the top-right.
	 */
	private static int target(int x, int y, int w, int h, int angle, int dw) {
		if (angle == 90) {
			return x * dw + (h - 1 - y);
		} else if (angle == 180) {
			return (h - 1 - y) * dw + (w - 1 - x);
		}
		return (w - 1 - x) * dw + y;
	}
}
