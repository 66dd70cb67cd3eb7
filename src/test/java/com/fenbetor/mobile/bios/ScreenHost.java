package com.fenbetor.mobile.bios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.fenbetor.mobile.bios.stubs.FaceServiceStub;
import com.fenbetor.mobile.bios.utils.CameraHelper;
import com.fenbetor.mobile.bios.utils.ImageHelper;
import com.fenbetor.mobile.bios.utils.SFHCameraCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The calling app's part, under Robolectric: starts a screen from an Intent with cardno, gives it
 * a camera, delivers preview frames and lets the main looper run.
 */
public class ScreenHost {
	public static final int FRONT = 0, LEFT = 1, RIGHT = 2, NONE = 3;

	public final Activity activity;
	public final List<String> messages = new ArrayList<String>();
	private final boolean print;

	/** Starts the face service stand-in with the person file and the given photo folder. */
	public static FaceServiceStub startService(File photoDir) throws IOException {
		return FaceServiceStub.startForApp(0, new File(System.getProperty("stubs.dir"), "persons.txt"), photoDir);
	}

	/** Adds a camera to Robolectric's shadow camera. */
	public static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	public ScreenHost(Class<? extends Activity> screen, String cardno, boolean print) {
		this(screen, new Intent().putExtra("cardno", cardno), print);
	}

	private ScreenHost(Class<? extends Activity> screen, Intent intent, boolean print) {
		this.print = print;
		if (Camera.getNumberOfCameras() == 0) {
			addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
		activity = controller.get();
		final TextView text = (TextView) activity.findViewById(R.id.text_message);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable shown) {
				String message = shown.toString();
				if (!message.isEmpty() && (messages.isEmpty() || !message().equals(message))) {
					messages.add(message);
					if (ScreenHost.this.print) {
						System.out.println("[" + activity.getClass().getSimpleName() + "] " + message);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		controller.start().postCreate(null).resume().visible();
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.surfaceview_camera);
		if (view != null) {
			ShadowSurfaceView shadow = Shadow.extract(view);
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadow.getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(view.getHolder());
				callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, 640, 480);
			}
		}
		pump(100);
	}

	public static ScreenHost start(Class<? extends Activity> screen, String cardno) {
		return new ScreenHost(screen, cardno, false);
	}

	public SFHCameraCallback camera() {
		try {
			for (Field field : activity.getClass().getDeclaredFields()) {
				if (field.getType() == SFHCameraCallback.class) {
					field.setAccessible(true);
					return (SFHCameraCallback) field.get(activity);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no camera callback");
	}

	public void click(int id) {
		activity.findViewById(id).performClick();
		pump(100);
	}

	/** Delivers one 640x480 NV21 preview frame with the face in the given pose, and lets it be processed. */
	public void frame(int pose) {
		SFHCameraCallback camera = camera();
		int rotation = CameraHelper.getImageRotation(activity, camera.mOpenCameraId);
		byte[] raw = ImageHelper.rotateYUV420sp(upright(pose, 480, 640), 480, 640, (360 - rotation) % 360);
		shadowOf(camera.getOpenCamera()).invokePreviewCallback(raw);
		pump(40);
	}

	/**
	 * An upright NV21 picture: a bright 200x240 face on a dark ground. Turned left, its right half
	 * is dark but for its top and bottom rows (so its box stays); turned right, the reverse; NONE
	 * has no face.
	 */
	public static byte[] upright(int pose, int width, int height) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, 0, width * height, (byte) 30);
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		int left = width / 2 - 100, top = height / 2 - 120;
		for (int y = top; pose != NONE && y < top + 240; y++) {
			for (int x = left; x < left + 200; x++) {
				boolean edge = y == top || y == top + 239;
				boolean dark = (pose == LEFT && x >= left + 100) || (pose == RIGHT && x < left + 100);
				if (edge || !dark) {
					nv21[y * width + x] = (byte) 230;
				}
			}
		}
		return nv21;
	}

	/** Faces the camera, up to 60 frames, until the screen has shown the message. */
	public void faceUntilShown(String message) {
		for (int i = 0; i < 60 && !messages.contains(message); i++) {
			frame(FRONT);
		}
	}

	/** Lets the main looper and the clock run for about ms. */
	public void pump(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public String message() {
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
	}

	/**
	 * Runs the screen as a user would until it closes: presses start where there is a button (the
	 * enrolment screen with liveness starts by itself) and faces the camera; once a liveness
	 * screen has counted down, shakes the head (front, left, right, ...).
	 */
	public void runUntilFinished() {
		if (activity.findViewById(R.id.button_start) != null) {
			click(R.id.button_start);
		}
		View ready = activity.findViewById(R.id.layout_demo_ready);
		int turn = 0;
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			boolean shaking = ready != null && ready.getVisibility() != View.VISIBLE;
			frame(shaking ? turn++ % 3 : FRONT);
		}
		pump(2500);
	}

	/** Runs the screen that this one started, from the Intent it gave. */
	public ScreenHost next(Class<? extends Activity> screen) {
		return new ScreenHost(screen, shadowOf(activity).getNextStartedActivity(), print);
	}
}
