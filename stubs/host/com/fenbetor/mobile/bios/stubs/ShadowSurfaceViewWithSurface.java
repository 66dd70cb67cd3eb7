/*
 * STAND-IN completing Robolectric's Android: the holder of Robolectric's SurfaceView has no
 * Surface (getSurface() returns null). This shadow hands out a holder that keeps Robolectric's
 * callbacks but is backed by a Surface, so the screens can lock and post the overlay canvas.
 * Compiled with the tests and the start only; registered in robolectric.properties.
 */
package com.fenbetor.mobile.bios.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
	private SurfaceHolder holder;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (holder == null) {
			holder = new HolderWithSurface(getFakeSurfaceHolder());
		}
		return holder;
	}

	private static class HolderWithSurface implements SurfaceHolder {
		private final FakeSurfaceHolder fake;
		private final Surface surface = new Surface(new SurfaceTexture(0));

		HolderWithSurface(FakeSurfaceHolder fake) {
			this.fake = fake;
		}

		@Override
		public void addCallback(Callback callback) {
			fake.addCallback(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			fake.removeCallback(callback);
		}

		@Override
		public boolean isCreating() {
			return fake.isCreating();
		}

		@Override
		public void setType(int type) {
			fake.setType(type);
		}

		@Override
		public void setFixedSize(int width, int height) {
			fake.setFixedSize(width, height);
		}

		@Override
		public void setSizeFromLayout() {
			fake.setSizeFromLayout();
		}

		@Override
		public void setFormat(int format) {
			fake.setFormat(format);
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
			fake.setKeepScreenOn(screenOn);
		}

		@Override
		public Canvas lockCanvas() {
			return surface.lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return surface.lockCanvas(dirty);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			surface.unlockCanvasAndPost(canvas);
		}

		@Override
		public Rect getSurfaceFrame() {
			return fake.getSurfaceFrame();
		}

		@Override
		public Surface getSurface() {
			return surface;
		}
	}
}
