/*
 * Prepares each screen test: it snapshots every public static Attribute field, starts the face
 * service stub over a fresh temporary photo folder and cuts the countdown to 1000 ms. After each
 * test it stops the stub and writes every snapshotted value back, so tests can change settings
 * freely. enrol and result are the shared steps for putting a face on record and reading a
 * finished screen's result.
 */
package com.fenbetor.mobile.bios.face.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;

import com.fenbetor.mobile.bios.ScreenHost;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.stubs.FaceServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.brivilix.mobile.net.RemoteService;
import org.brivilix.mobile.util.ByteCodeUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Screens started from an Intent with cardno, against the face service stand-in; settings restored after each test. */
public abstract class ScreenTestBase {
	static final String CARD = "110101199001011234";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	FaceServiceStub service;
	File photos;
	private final Map<Field, Object> settings = new HashMap<Field, Object>();

	@Before
	public void startService() throws Exception {
		// getFields gives only public fields, and the null target reads them as statics.
		for (Field field : Attribute.class.getFields()) {
			settings.put(field, field.get(null));
		}
		photos = folder.newFolder("photos");
		service = ScreenHost.startService(photos);
		// This is set after the snapshot, so it is restored like any other setting.
		Attribute.FACE_COUNT_DOWN_TIMES = "1000";
	}

	@After
	public void stopService() throws Exception {
		service.stop();
		for (Map.Entry<Field, Object> setting : settings.entrySet()) {
			setting.getKey().set(null, setting.getValue());
		}
	}

	/** A frontal photo of the test face, enrolled for the card through the save service. */
	static void enrol(String cardno) {
		// Builds the same upright frontal NV21 picture that ScreenHost delivers as FRONT, so the
		// enrolled face matches the frames the screens see.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		new YuvImage(ScreenHost.upright(ScreenHost.FRONT, 480, 640), ImageFormat.NV21, 480, 640, null)
				.compressToJpeg(new Rect(0, 0, 480, 640), 90, jpeg);
		Map params = new HashMap();
		params.put("cardno", cardno);
		params.put("photo", new String(ByteCodeUtil.encodeToBase64(jpeg.toByteArray())));
		// The save request must answer with type "success", or the test fails here.
		assertEquals("success", new RemoteService(Attribute.GET_URL).sendParameter(Attribute.SERVICE_FACE_SAVE, params).getType());
	}

	static Bundle result(ScreenHost host) {
		// Asserts the screen is finishing with RESULT_OK before returning its extras.
		assertTrue(host.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
		return shadowOf(host.activity).getResultIntent().getExtras();
	}

}
