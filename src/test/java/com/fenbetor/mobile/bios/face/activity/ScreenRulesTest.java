/*
 * Drives screens into their limit and error branches by changing Attribute settings before a
 * screen starts; ScreenTestBase restores every public Attribute field after each test. Some tests
 * point BASE_URL at a closed port, or at a local HttpServer that relays to the stub. Others reach
 * private members of the activities by reflection through call. Messages come from ScreenHost,
 * which records each new, non-empty text of the message view. Results are read through result,
 * which also asserts that the screen finished with RESULT_OK.
 */
package com.fenbetor.mobile.bios.face.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.ScreenHost;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.face.processor.ResultManager;
import com.sun.net.httpserver.HttpServer;
import com.weltarix.data.DataWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.brivilix.mobile.net.RequestUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules, limits and error paths that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest extends ScreenTestBase {

	/**
	 * Invokes the first method declared on type whose name and argument count match, without
	 * checking parameter types; inherited methods are not searched, and a null target serves
	 * static methods.
	 */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void unknownCardIsRefusedAndReturned() {
		// A card the stub has no person for; the refusal comes after start alone, with no frame
		// delivered.
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, "999");
		host.click(R.id.button_start);
		host.pump(1500);
		assertEquals("人脸识别系统不存在该身份信息", host.message());
		// The refusal still ends with RESULT_OK, and its type extra is "2", where successful runs
		// give "1".
		assertEquals("2", result(host).getString("type"));
		assertEquals("人脸识别系统不存在该身份信息", result(host).getString("message"));
	}

	@Test
	public void networkFaultAndServiceErrorsAreShown() throws Exception {
		// There is no enrol call here, so the screen meets a card with no face on record.
		ScreenHost unenrolled = ScreenHost.start(FaceCheckNoAliveActivity.class, CARD);
		unenrolled.runUntilFinished();
		assertEquals("该身份未采集人脸", unenrolled.message());

		// Binding port 0 picks a free port, and the socket is closed when the block ends, so
		// nothing listens at this URL and requests to it fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			Attribute.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/face";
		}
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		host.click(R.id.button_start);
		host.pump(1500);
		assertTrue(host.message(), host.message().contains("网络连接失败"));
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void timeoutEndsTheAttemptAndTheTryLimitRefusesMore() {
		// Settings are strings: success return off, 300 ms per attempt and a single attempt
		// allowed.
		Attribute.FACE_SUCCESSRETURN = "false";
		Attribute.FACE_MAX_DETECT_MS = "300";
		Attribute.FACE_MAX_DETECT_TIMES = "1";
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		host.click(R.id.button_start);
		host.faceUntilShown("验证超时");
		assertTrue(host.messages.toString(), host.messages.contains("验证超时"));
		// A second press after the one allowed try is refused, and the screen stays open.
		host.click(R.id.button_start);
		assertEquals("最多只能尝试1次", host.message());
		assertFalse(host.activity.isFinishing());
	}

	@Test
	public void aMatchReplyAfterTheAttemptEndedLetsTheNextAttemptMatch() throws Exception {
		enrol(CARD);
		// The stub's own URL is kept so the relay below can forward each request body to it.
		final String face = Attribute.BASE_URL;
		final AtomicInteger matches = new AtomicInteger();
		HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		late.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Only the first match request is held, for 800 ms, which is longer than the 300 ms
			// attempt limit, so its reply arrives after that attempt has timed out; later requests
			// pass straight through.
			if (body.contains(Attribute.SERVICE_FACE_MATCH_CARDNO_FACE) && matches.getAndIncrement() == 0) {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Each body is forwarded with RequestUtil.postJson, and the stub's answer is relayed
			// with status 200.
			byte[] answer = RequestUtil.postJson(face, body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		late.start();
		Attribute.BASE_URL = "http://127.0.0.1:" + late.getAddress().getPort() + "/face/service";
		Attribute.FACE_SUCCESSRETURN = "false";
		Attribute.FACE_MAX_DETECT_MS = "300";
		ScreenHost host = ScreenHost.start(FaceCheckNoAliveActivity.class, CARD);
		host.click(R.id.button_start);
		host.faceUntilShown("验证超时");
		// Lets the late reply arrive before the second attempt starts.
		host.pump(1500);
		// A long limit, so the second attempt cannot time out.
		Attribute.FACE_MAX_DETECT_MS = "30000";
		host.click(R.id.button_start);
		host.faceUntilShown("认证通过");
		late.stop(0);
		// Exactly two match requests: the delayed one and the one from the second attempt.
		assertEquals(2, matches.get());
		assertTrue(host.messages.toString(), host.messages.contains("认证通过"));
	}

	@Test
	public void tooManyFramesWithoutAFaceFail() {
		// Two missed frames are allowed; the loop below asserts that no failure is shown before
		// each of the first three faceless frames, and the failure must be showing after the
		// third.
		Attribute.FACE_MAX_MIS_TIMES = "2";
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		host.click(R.id.button_start);
		// Frontal frames are sent while the ready layout is shown, so the faceless frames below
		// are delivered only after it is hidden.
		for (int i = 0; i < 100 && host.activity.findViewById(R.id.layout_demo_ready).isShown(); i++) {
			host.frame(ScreenHost.FRONT);
		}
		for (int i = 0; i < 3; i++) {
			assertFalse(host.messages.contains("验证失败"));
			host.frame(ScreenHost.NONE);
		}
		assertEquals("验证失败", host.message());
	}

	@Test
	public void acceptScoreOverridesTheServiceMatch() {
		enrol(CARD);
		// An accept score close to 1, above the score the stub gives this face.
		Attribute.FACE_ACCEPT = "0.9999";
		// Only one request is allowed, so the first refusal ends the attempt.
		Attribute.FACE_MAX_REQUEST_TIMES = "1";
		ScreenHost host = ScreenHost.start(FaceCheckNoAliveActivity.class, CARD);
		host.click(R.id.button_start);
		host.faceUntilShown("验证失败");
		// the service matched this face (see ScreenJobsTest); the higher accept score refuses it
		assertTrue(host.messages.toString(), host.messages.contains("认证失败"));
		assertFalse(host.messages.contains("认证通过"));
		assertEquals("验证失败", host.message());
	}

	@Test
	public void livenessActionsTimeOutOneByOne() {
		// Two liveness actions of 200 ms each, while only frontal frames are sent; the screen is
		// expected to end in liveness failure within 80 frames.
		Attribute.FACE_ALIVE_TYPES = "1,2";
		Attribute.FACE_ALIVE_TIMES = "200,200";
		Attribute.FACE_ALIVE_SUCCESS = "0";
		ScreenHost host = ScreenHost.start(FaceGetActivity.class, CARD);
		for (int i = 0; i < 80 && !host.activity.isFinishing(); i++) {
			host.frame(ScreenHost.FRONT);
		}
		// The message is read from the ResultManager singleton, since the screen has finished.
		assertEquals("活体验证失败", ResultManager.getInstance().getMessage());
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void returningToEnrolmentStartsTheActionsAgain() throws Exception {
		Attribute.FACE_ALIVE_TYPES = "1,2";
		Attribute.FACE_ALIVE_SUCCESS = "0";
		ScreenHost host = ScreenHost.start(FaceGetActivity.class, CARD);
		Field passes = FaceGetActivity.class.getDeclaredField("aliveSuccess");
		Field index = FaceGetActivity.class.getDeclaredField("aliveIndex");
		passes.setAccessible(true);
		index.setAccessible(true);
		// i % 3 cycles through FRONT, LEFT and RIGHT until the screen counts one passed action.
		for (int i = 0; i < 150 && passes.getInt(host.activity) == 0; i++) {
			host.frame(i % 3);
		}
		assertEquals(1, passes.getInt(host.activity));
		// onStart is called directly, outside the lifecycle, and must reset both counters to 0.
		call(host.activity, FaceGetActivity.class, "onStart");
		assertEquals(0, passes.getInt(host.activity));
		assertEquals(0, index.getInt(host.activity));
	}

	@Test
	public void aliveSettingsParseAsTheScreensUseThem() throws Exception {
		// Worked example of what the test expects: types "3,,2" give 3,1,2, with the empty entry
		// as 1; times "5000,,8000,9000" map 3 to 5000, 1 to 0 and 2 to 8000, and the fourth entry
		// has no type.
		Attribute.FACE_ALIVE_TYPES = "3,,2";
		Attribute.FACE_ALIVE_TIMES = "5000,,8000,9000";
		assertArrayEquals(new int[] { 3, 1, 2 }, (int[]) call(null, FaceCheckActivity.class, "loadAliveTypes"));
		Map<Integer, Long> times = new HashMap<Integer, Long>();
		times.put(3, 5000L);
		times.put(1, 0L);
		times.put(2, 8000L);
		assertEquals(times, call(null, FaceGetActivity.class, "loadAliveTimes"));
		// A blank setting gives the order 1,2,3.
		Attribute.FACE_ALIVE_TYPES = " ";
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) call(null, FaceCheckActivity.class, "loadAliveTypes"));
	}

	@Test
	public void checkRectIsInsetFromTheRotatedFrameAndCentreFacesWin() throws Exception {
		ScreenHost host = ScreenHost.start(FaceCheckActivity.class, CARD);
		host.frame(ScreenHost.FRONT);
		// Expected rect: left and top inset by 20 and 40, while the negative right inset and the
		// empty bottom one leave the full 480 and 640 edges of the upright frame.
		Attribute.FACE_RECT_LEFT = "20";
		Attribute.FACE_RECT_TOP = "40";
		Attribute.FACE_RECT_RIGHT = "-5";
		Attribute.FACE_RECT_BOTTOM = "";
		assertEquals(new Rect(20, 40, 480, 640), call(host.activity, FaceCheckActivity.class, "getCheckRect"));

		// The corner box spans 0 to 100; the centre box's middle is 240,320, the centre of a
		// 480x640 frame, so it must come first.
		DataWrapper.MFaceRect corner = DataWrapper.createMFaceRect(true, 0, 0, 100, 100);
		DataWrapper.MFaceRect centre = DataWrapper.createMFaceRect(true, 200, 280, 280, 360);
		List<?> picked = (List<?>) call(host.activity, FaceCheckActivity.class, "getCenterFaces", Arrays.asList(corner, centre));
		assertSame(centre, picked.get(0));
	}

	@Test
	public void photosOutsideTheSizeBoundsAreNotUploaded() {
		// A size limit of 100 that the captured frame exceeds, so the resolution message is shown
		// and the photo folder stays empty.
		Attribute.GET_PHOTO_SIZE_MAX = "100";
		ScreenHost host = ScreenHost.start(FaceGetNoAliveActivity.class, CARD);
		host.runUntilFinished();
		assertEquals("摄像头分辨率太低，建议使用500万像素以上摄像头", host.message());
		assertEquals(0, photos.list().length);
	}

	@Test
	public void aRefusedCommitShowsTheServiceMessage() {
		// One three-byte photo is placed in ResultManager before the commit screen starts, and
		// card "999" makes the service refuse the commit.
		ResultManager.getInstance().setGetphotos(Arrays.asList(new byte[] { 1, 2, 3 }));
		ScreenHost host = new ScreenHost(FaceGetCommitActivity.class, "999", false);
		host.click(R.id.button_commit);
		host.pump(1000);
		assertEquals("人脸识别系统不存在该身份信息", host.message());
		// A refused commit leaves the screen open.
		assertFalse(host.activity.isFinishing());
	}
}
