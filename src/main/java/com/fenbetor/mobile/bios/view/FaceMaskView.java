/*
 * Draws the capture guide over the preview. The window is centered across the width left after the
 * left and right padding, and across the height above the bottom padding; the area outside it is
 * shaded in four strips, corner marks are drawn, and an oval is drawn inside when showHeart is
 * set. Setters only store values without calling invalidate(), so a change shows at the next
 * redraw.
 */
package com.fenbetor.mobile.bios.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 人脸遮罩：窗口外按透明度变暗，窗口四角画角标，未对准时在窗口内画人脸轮廓提示。
 */
public class FaceMaskView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Alpha on the 0..255 scale of Color.argb; 128 shades about half.
	 */
	private int screenAlpha = 128;
	private int maskWidth = 300;
	private int maskHeight = 400;
	private int maskPaddingLeft = 0;
	private int maskPaddingRight = 0;
	private int maskPaddingBottom = 0;
	private int cornerColor = Color.RED;
	private boolean showHeart = true;

	public FaceMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScreenAlpha(int screenAlpha) {
		this.screenAlpha = screenAlpha;
	}

	public void setMaskWidth(int maskWidth) {
		this.maskWidth = maskWidth;
	}

	public void setMaskHeight(int maskHeight) {
		this.maskHeight = maskHeight;
	}

	public void setMaskPaddingLeft(int maskPaddingLeft) {
		this.maskPaddingLeft = maskPaddingLeft;
	}

	public void setMaskPaddingRight(int maskPaddingRight) {
		this.maskPaddingRight = maskPaddingRight;
	}

	public void setMaskPaddingBottom(int maskPaddingBottom) {
		this.maskPaddingBottom = maskPaddingBottom;
	}

	public void setCornerColor(int cornerColor) {
		this.cornerColor = cornerColor;
	}

	public void setShowHeart(boolean showHeart) {
		this.showHeart = showHeart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int cx = maskPaddingLeft + (w - maskPaddingLeft - maskPaddingRight) / 2;
		int cy = (h - maskPaddingBottom) / 2;
		// E.g. a 720 by 1280 view with no padding gives cx 360 and cy 640, and a window from (210,
		// 440) to (510, 840).
		Rect mask = new Rect(cx - maskWidth / 2, cy - maskHeight / 2, cx + maskWidth / 2, cy + maskHeight / 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(screenAlpha, 0, 0, 0));
		// The four strips cover everything but the window: full-width bands above and below it,
		// then the two sides between mask.top and mask.bottom, so no area is shaded twice.
		canvas.drawRect(0, 0, w, mask.top, paint);
		canvas.drawRect(0, mask.bottom, w, h, paint);
		canvas.drawRect(0, mask.top, mask.left, mask.bottom, paint);
		canvas.drawRect(mask.right, mask.top, w, mask.bottom, paint);

		// Each corner arm is a sixth of the shorter side, 50 pixels for 300 by 400.
		int len = Math.min(maskWidth, maskHeight) / 6;
		paint.setColor(cornerColor);
		paint.setStrokeWidth(8);
		canvas.drawLine(mask.left, mask.top, mask.left + len, mask.top, paint);
		canvas.drawLine(mask.left, mask.top, mask.left, mask.top + len, paint);
		canvas.drawLine(mask.right, mask.top, mask.right - len, mask.top, paint);
		canvas.drawLine(mask.right, mask.top, mask.right, mask.top + len, paint);
		canvas.drawLine(mask.left, mask.bottom, mask.left + len, mask.bottom, paint);
		canvas.drawLine(mask.left, mask.bottom, mask.left, mask.bottom - len, paint);
		canvas.drawLine(mask.right, mask.bottom, mask.right - len, mask.bottom, paint);
		canvas.drawLine(mask.right, mask.bottom, mask.right, mask.bottom - len, paint);

		if (showHeart) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.WHITE);
			// Insets the oval by a sixth of the width and an eighth of the height, e.g. 50 on each
			// side for 300 by 400.
			canvas.drawOval(new RectF(mask.left + maskWidth / 6f, mask.top + maskHeight / 8f,
					mask.right - maskWidth / 6f, mask.bottom - maskHeight / 8f), paint);
		}
	}
}
