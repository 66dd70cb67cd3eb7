/*
 * Runs each face screen through ScreenHost the way its calling app would, against the service stub
 * started by ScreenTestBase, and checks the messages shown and the result Intent the screen
 * finishes with. The check screens need a face put on record first through enrol. The enrolment
 * screens write photos into the per-test photo folder, and the liveness enrolment hands its frame
 * on to a commit screen. The camera test adds two shadow cameras before its screen starts, because
 * ScreenHost adds its single front camera only when none exist.
 */
package com.fenbetor.mobile.bios.face.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.ScreenHost;
import com.fenbetor.mobile.bios.stubs.FaceServiceStub;
import com.fenbetor.mobile.bios.utils.CameraSetting;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each screen run to its end as its calling app runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestBase {

	@Test
	public void checkWithLivenessMatchesTheEnrolledFace() {
		enrol(CARD);
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		host.runUntilFinished();
		// The message list is the assertion text, so a failure shows every message the screen went
		// through.
		assertTrue(host.messages.toString(), host.messages.contains("认证通过"));
		Bundle b = result(host);
		assertEquals("true", b.getString("ismatch"));
		assertEquals("张三", b.getString("name"));
		assertEquals("1", b.getString("type"));
		// The score arrives as a string; it must parse and reach the stub's match threshold.
		assertTrue(b.getString("score"), Double.parseDouble(b.getString("score")) >= FaceServiceStub.MATCH_SCORE);
	}

	@Test
	public void checkWithoutLivenessMatchesTheEnrolledFace() {
		enrol(CARD);
		ScreenHost host = ScreenHost.start(FaceCheckNoAliveActivity.class, CARD);
		host.runUntilFinished();
		assertEquals("认证通过", host.message());
		assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
	}

	@Test
	public void enrolmentWithLivenessIsCommittedAndReturned() {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The number is set before the screen starts, so the loop below can check that no log line
		// written while the screen was created and shown contains it.
		shadowOf(phone).setLine1Number("13800138000");
		ScreenHost host = ScreenHost.start(FaceGetActivity.class, CARD);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("13800138000"));
		}
		host.runUntilFinished();
		// peek leaves the Intent queued, so host.next can still take it with
		// getNextStartedActivity.
		Intent next = shadowOf(host.activity).peekNextStartedActivity();
		assertEquals(CARD, next.getStringExtra("cardno"));
		// With the forward-result flag, the commit screen's result goes to the original caller,
		// which is why result(commit) below reads the enrolment outcome.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

		ScreenHost commit = host.next(FaceGetCommitActivity.class);
		assertNotNull(((ImageView) commit.activity.findViewById(R.id.view_photo)).getDrawable());
		commit.click(R.id.button_commit);
		commit.pump(1000);
		assertEquals("人脸采集成功", commit.message());
		// One file in the card's folder shows that the commit stored exactly one photo.
		assertEquals(1, new File(photos, CARD).list().length);
		Bundle b = result(commit);
		assertEquals(CARD, b.getString("cardno"));
		assertEquals("张三", b.getString("name"));
		assertEquals("人脸采集成功", b.getString("message"));
	}

	@Test
	public void enrolmentWithoutLivenessSavesTheFrame() {
		ScreenHost host = ScreenHost.start(FaceGetNoAliveActivity.class, CARD);
		host.runUntilFinished();
		assertTrue(host.messages.toString(), host.messages.contains("人脸采集成功"));
		// File.length is 0 for a missing file too, so this checks both that 0.jpg exists and that
		// it is not empty.
		assertTrue(new File(photos, CARD + "/0.jpg").length() > 0);
		Bundle b = result(host);
		assertEquals("张三", b.getString("name"));
		assertEquals("1", b.getString("type"));
	}

	@Test
	public void switchCameraIsStoredAndBackReturns() {
		// Camera 0 faces back and camera 1 faces front, so the first assertion shows the screen
		// picks the front camera rather than the lowest id.
		ScreenHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		ScreenHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		assertEquals(1, host.camera().mOpenCameraId);
		host.frame(ScreenHost.FRONT);

		host.click(R.id.imageview_switch_camera);
		assertEquals(0, host.camera().mOpenCameraId);
		// A switch must both reopen camera 0 and store that id in CameraSetting.
		assertEquals(0, CameraSetting.getCameraId(host.activity));
		host.frame(ScreenHost.FRONT);

		host.click(R.id.imageview_back);
		// Gives the screen time to finish after the back button; it must still report RESULT_OK.
		host.pump(1500);
		assertTrue(host.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
	}
}
