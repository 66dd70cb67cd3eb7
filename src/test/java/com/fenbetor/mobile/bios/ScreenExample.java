/*
 * Runs one face screen under Robolectric for a card number, against a face service started from
 * the face.store path and stopped afterwards, then prints the screen's result code and each result
 * extra.
 */
package com.fenbetor.mobile.bios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenbetor.mobile.bios.face.activity.FaceCheckActivity;
import com.fenbetor.mobile.bios.face.activity.FaceCheckNoAliveActivity;
import com.fenbetor.mobile.bios.face.activity.FaceGetActivity;
import com.fenbetor.mobile.bios.face.activity.FaceGetCommitActivity;
import com.fenbetor.mobile.bios.face.activity.FaceGetNoAliveActivity;
import com.fenbetor.mobile.bios.stubs.FaceServiceStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one screen as its calling app would, against the face service stand-in.
 * mvn -B test -Dtest=ScreenExample -Dscreen=getnoalive|get|check|checknoalive -Dcardno=N
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExample {

	@Test
	public void run() throws Exception {
		// Any value other than get, check or checknoalive selects FaceGetNoAliveActivity.
		String screen = System.getProperty("screen", "getnoalive");
		String cardno = System.getProperty("cardno", "110101199001011234");
		// face.store has no default; if it is unset, new File(null) throws NullPointerException
		// before anything starts.
		FaceServiceStub service = ScreenHost.startService(new File(System.getProperty("face.store")));
		try {
			Class<? extends Activity> type = screen.equals("get") ? FaceGetActivity.class
					: screen.equals("check") ? FaceCheckActivity.class
					: screen.equals("checknoalive") ? FaceCheckNoAliveActivity.class : FaceGetNoAliveActivity.class;
			ScreenHost host = new ScreenHost(type, cardno, true);
			host.runUntilFinished();
			// Only the get flow moves on, and only when the first screen started another activity;
			// otherwise the result is read from the first screen.
			if (screen.equals("get") && shadowOf(host.activity).peekNextStartedActivity() != null) {
				host = host.next(FaceGetCommitActivity.class);
				host.click(R.id.button_commit);
				host.pump(3000);
			}
			// Read from whichever screen is current, so in the get flow this is the commit
			// screen's result.
			Intent result = shadowOf(host.activity).getResultIntent();
			System.out.println("result code: " + shadowOf(host.activity).getResultCode());
			if (result != null && result.getExtras() != null) {
				for (String key : result.getExtras().keySet()) {
					System.out.println("  " + key + " = " + result.getExtras().get(key));
				}
			}
		} finally {
			service.stop();
		}
	}
}
