/*
 * STAND-IN completing Robolectric's Android: YuvImage.compressToJpeg writes nothing there. This
 * shadow converts the NV21 crop to ARGB and encodes it with Bitmap.compress as a real JPEG.
 * Compiled with the tests and the start only; registered in robolectric.properties.
 */
package com.fenbetor.mobile.bios.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
	@RealObject
	private YuvImage realYuvImage;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		byte[] yuv = realYuvImage.getYuvData();
		int width = realYuvImage.getWidth();
		int frame = width * realYuvImage.getHeight();
		int[] argb = new int[rect.width() * rect.height()];
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int luma = yuv[y * width + x] & 0xff;
				int uv = frame + (y / 2) * width + (x / 2) * 2;
				int v = (yuv[uv] & 0xff) - 128;
				int u = (yuv[uv + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402 * v);
				int g = clamp(luma - 0.344 * u - 0.714 * v);
				int b = clamp(luma + 1.772 * u);
				argb[(y - rect.top) * rect.width() + (x - rect.left)] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
