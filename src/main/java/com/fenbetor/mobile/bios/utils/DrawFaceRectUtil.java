/*
 * Draws each face rectangle as a 4-pixel outline, blue unless setUpPaintColor changes it, on a
 * canvas that is cleared on every call.
 */
package com.fenbetor.mobile.bios.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.weltarix.data.ImageStruct.ImageResult.FaceRect;

import java.util.List;

/**
 * 在叠加层上画人脸框：从图像尺寸缩放到画布，前置摄像头左右镜像，再按预览的偏移平移。
 */
public class DrawFaceRectUtil {
	private final Paint mPaint = new Paint();
	private boolean mIsReverse = false;

	public DrawFaceRectUtil() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(Color.BLUE);
	}

	public void setUpPaintColor(int color) {
		mPaint.setColor(color);
	}

	public void setIsReverse(boolean isReverse) {
		mIsReverse = isReverse;
	}

	/**
	 * 预览的显示角度；帧在检测前已转正，画框时不再旋转，所以不需要保存。
	 */
	public void setOrientation(int orientation) {
	}

	public void drawFaces(Canvas canvas, List<FaceRect> rects, int cameraWidth, int cameraHeight,
			int paddingWidth, int paddingHeight) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Clearing happens first, so null rects or a zero image size leave an empty overlay rather
		// than old boxes.
		if (rects == null || cameraWidth <= 0 || cameraHeight <= 0) {
			return;
		}
		// x and y scale separately, e.g. a 480-wide image on a 720-wide canvas gives sx = 1.5.
		float sx = (float) canvas.getWidth() / cameraWidth;
		float sy = (float) canvas.getHeight() / cameraHeight;
		for (FaceRect rect : rects) {
			int left = rect.mRect_left;
			int right = rect.mRect_right;
			if (mIsReverse) {
				// Mirrors across the image width before scaling, e.g. width 480 with left 100 and
				// right 200 becomes 280 to 380, which keeps left below right.
				left = cameraWidth - rect.mRect_right;
				right = cameraWidth - rect.mRect_left;
			}
			canvas.drawRect(left * sx + paddingWidth, rect.mRect_top * sy + paddingHeight,
					right * sx + paddingWidth, rect.mRect_bottom * sy + paddingHeight, mPaint);
		}
	}
}
