/*
 * Drives the face engine singleton through detection, liveness across a front, left and right
 * head-pose sequence, ROI and face-width limits, the overlap filter for detected rects and the
 * private multiple-face check. The engine is one shared instance, so @Before re-applies the same
 * faceConfig and then reset before every test; without that, the narrowed width from one test and
 * the alive flag from another would carry into the next. The multiple-face check and its
 * remembered last face are private, so that test reaches them by reflection.
 */
package com.weltarix.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.fenbetor.mobile.bios.ScreenHost;
import com.weltarix.data.DataWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The face engine as the app's start initialises it (BiosApplication), on upright 480x640 frames. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
	/**
	 * One instance shared by every test; configure() must undo any faceConfig or alive state a
	 * test leaves behind.
	 */
	private final RecoAliveProcessor engine = RecoAliveProcessor.getInstance();
	private final Rect whole = new Rect(0, 0, 480, 640);

	@Before
	public void configure() {
		// The last argument acts as the widest accepted face: the 200-pixel face (140..340) passes
		// at 480 and is refused once a test lowers it to 150.
		engine.faceConfig(0.6f, 30, 480);
		engine.reset();
	}

	private static ImageHolder frame(int pose) {
		return new ImageHolder(ScreenHost.upright(pose, 480, 640), 480, 640, 0);
	}

	@Test
	public void detectsTheFaceAndJudgesLivenessFromHeadPoses() {
		List<DataWrapper.MFaceRect> faces = engine.faceDetect(frame(ScreenHost.FRONT));
		assertEquals(1, faces.size());
		DataWrapper.MFaceRect face = faces.get(0);
		assertEquals(Arrays.asList(140, 200, 340, 440), Arrays.asList(face.mRect_left, face.mRect_top, face.mRect_right, face.mRect_bottom));
		assertTrue(face.isFrontal);

		// Liveness needs the whole pose sequence: after front and left it is still false, and only
		// the right-pose frame turns it true.
		engine.aliveDetect(frame(ScreenHost.FRONT), RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK, whole, 0);
		assertFalse(engine.aliveDetect(frame(ScreenHost.LEFT), RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK, whole, 0).get(0).isFrontal);
		assertFalse(engine.isAlive());
		engine.aliveDetect(frame(ScreenHost.RIGHT), RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK, whole, 0);
		assertTrue(engine.isAlive());
		// reset clears the gathered poses, so isAlive falls back to false.
		engine.reset();
		assertFalse(engine.isAlive());
	}

	@Test
	public void noFaceOutsideTheRoiOrTheConfiguredWidths() {
		// The face's right edge at 340 lies past an ROI ending at 300, and no face is returned;
		// the second ROI holds the whole 140..340 by 200..440 box.
		assertTrue(engine.aliveDetect(frame(ScreenHost.FRONT), 0, new Rect(0, 0, 300, 640), 0).isEmpty());
		assertEquals(1, engine.aliveDetect(frame(ScreenHost.FRONT), 0, new Rect(100, 100, 400, 500), 0).size());
		engine.faceConfig(0.6f, 30, 150);
		assertTrue(engine.faceDetect(frame(ScreenHost.FRONT)).isEmpty());
		// An all-zero NV21 buffer of 480*640*3/2 = 460800 bytes, the luma plane plus half again
		// for chroma, yields no face.
		assertTrue(engine.faceDetect(new ImageHolder(new byte[480 * 640 * 3 / 2], 480, 640, 0)).isEmpty());
	}

	private static NativeFaceDetector.MMRect rect(int left, int top, int right, int bottom, int index) {
		NativeFaceDetector.MMRect r = new NativeFaceDetector.MMRect();
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
		r.model_index = index;
		return r;
	}

	@Test
	public void rectFilterKeepsOneOfEachOverlappingPair() {
		NativeFaceDetector.MMRect wide = rect(0, 0, 100, 100, 1);
		NativeFaceDetector.MMRect narrow = rect(10, 10, 90, 90, 0);
		NativeFaceDetector.MMRect apart = rect(200, 200, 260, 260, 2);
		NativeFaceDetector.MMRect touching = rect(100, 0, 150, 100, 2);

		List<NativeFaceDetector.MMRect> rects = new ArrayList<NativeFaceDetector.MMRect>(Arrays.asList(narrow, wide, apart, touching));
		MMRectFilter.filterIntersect(rects);
		// With no preferred model the wider rect of a pair stays, so narrow goes while touching
		// and apart both stay.
		assertEquals(Arrays.asList(wide, apart, touching), rects);

		rects = new ArrayList<NativeFaceDetector.MMRect>(Arrays.asList(wide, narrow, apart));
		MMRectFilter.filterIntersect(rects, 0);
		// Preferring model 0 keeps narrow (index 0) over wide (index 1).
		assertEquals("the rect of the preferred model stays", Arrays.asList(narrow, apart), rects);

		NativeFaceDetector.MMRect twin = rect(5, 0, 105, 100, 1);
		rects = new ArrayList<NativeFaceDetector.MMRect>(Arrays.asList(wide, twin));
		MMRectFilter.filterIntersect(rects, 0);
		// wide and twin are both 100 wide and share 95x100 = 9500 of 10000 pixels; the tie removes
		// the one examined first.
		assertEquals("equal widths: the one examined first goes", Arrays.asList(twin), rects);

		NativeFaceDetector.MMRect small = rect(60, 60, 160, 160, 0);
		rects = new ArrayList<NativeFaceDetector.MMRect>(Arrays.asList(wide, small));
		MMRectFilter.filterIntersect(rects);
		// wide and small share 40x40 = 1600 of 10000 pixels each, under half, so both stay.
		assertEquals("less than half of either area overlaps", 2, rects.size());
	}

	@Test
	public void multipleFacesFarFromTheLastOneAreRefused() throws Exception {
		MMFaceDetector detector = MMFaceDetector.getInstance();
		Field last = MMFaceDetector.class.getDeclaredField("mLastFaceRect");
		last.setAccessible(true);
		Method validate = MMFaceDetector.class.getDeclaredMethod("validateMultipleFaces", NativeFaceDetector.MMRect[].class);
		validate.setAccessible(true);
		NativeFaceDetector.MMRect[] faces = { rect(0, 0, 100, 100, 0), rect(300, 0, 350, 50, 0) };

		// With no last face remembered, two faces are accepted.
		assertTrue((Boolean) validate.invoke(detector, (Object) faces));
		last.set(detector, rect(50, 0, 150, 100, 0));
		// A last face at 50..150 overlaps the first face (0..100), so the pair is still accepted.
		assertTrue((Boolean) validate.invoke(detector, (Object) faces));
		last.set(detector, rect(200, 200, 300, 300, 0));
		// A last face at 200..300 by 200..300 meets neither face, so the pair is refused.
		assertFalse((Boolean) validate.invoke(detector, (Object) faces));
		detector.reset();
		// reset clears the remembered last face to null.
		assertSame(null, last.get(detector));
	}
}
