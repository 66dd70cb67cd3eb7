/*
 * Runs RemoteService and RequestUtil against a loopback HttpServer whose one handler records each
 * request's path, Cookie header and JSON body, then chooses a reply by path suffix: /fail answers
 * status 500, /bad a non-JSON page, /slow a success after 300 ms, /dom4j an error naming a dom4j
 * exception, and any other path a success carrying one record. Every reply sets a JSESSIONID
 * numbered from a counter, so a test can tell which earlier reply a later request's cookie came
 * from. A fresh server on a free port is started before each test and stopped after it.
 */
package org.brivilix.mobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.brivilix.mobile.exception.ZBoxException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON-over-HTTP library against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
	private HttpServer server;
	private String url;
	/**
	 * Synchronized because the handler adds on server threads while tests and listener callbacks
	 * read them.
	 */
	private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	private final List<JSONObject> bodies = Collections.synchronizedList(new ArrayList<JSONObject>());
	/**
	 * Incremented once per reply, so the first reply sets s1 and the second s2.
	 */
	private int session = 0;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url below reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			paths.add(path);
			cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			String answer = "{\"type\":\"success\",\"message\":\"ok\",\"result\":3,\"datas\":[{\"name\":\"张三\",\"score\":0.9}]}";
			int code = 200;
			try {
				// Each request body must be JSON; a body that fails to parse makes the handler
				// throw and no reply is written.
				bodies.add(new JSONObject(body));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (path.endsWith("/fail")) {
				code = 500;
			} else if (path.endsWith("/bad")) {
				answer = "<html>not json</html>";
			} else if (path.endsWith("/slow")) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else if (path.endsWith("/dom4j")) {
				answer = "{\"type\":\"error\",\"message\":\"org.dom4j.DocumentException: bad\",\"datas\":[]}";
			}
			// Sent on every reply, /fail included.
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s" + (++session) + "; Path=/");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Tests append a suffix to this base, and the suffix selects the handler's behaviour.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/face";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Map params() {
		Map params = new HashMap();
		// Ends up under "params" in the posted body, as the first test checks.
		params.put("cardno", "42");
		return params;
	}

	@Test
	public void postsJsonParsesRecordsAndCarriesTheSession() throws Exception {
		// The timeouts, login name and vcode given here appear in the body as loginname and vcode,
		// beside remoteaddress "mobile".
		RemoteService service = new RemoteService(url + "/ok", 5000, 5000, "alice", "v1");
		ResponseEntity res = service.sendParameter("svc.match", params());

		assertEquals("success", res.getType());
		assertEquals(3, res.getResult());
		// Each datas entry comes back as a Map; score is read through Number, whatever numeric
		// type the parser chose.
		Map record = (Map) res.getDatas().get(0);
		assertEquals("张三", record.get("name"));
		assertEquals(0.9, ((Number) record.get("score")).doubleValue(), 1e-9);
		JSONObject sent = bodies.get(0);
		assertEquals("svc.match", sent.getString("serviceid"));
		assertEquals("alice", sent.getString("loginname"));
		assertEquals("v1", sent.getString("vcode"));
		assertEquals("mobile", sent.getString("remoteaddress"));
		assertEquals("42", sent.getJSONObject("params").getString("cardno"));

		// A separately built RemoteService still sends the JSESSIONID set by the first reply, so
		// the session cookie outlives one instance.
		new RemoteService(url + "/ok").sendParameter("svc.match", params());
		// String.valueOf turns a missing Cookie header into "null"; the message shows what was
		// sent when the check fails.
		assertTrue(cookies.get(1), cookies.get(1).contains("JSESSIONID=s1"));
	}

	@Test
	public void failuresComeBackAsErrorEntities() throws Exception {
		ResponseEntity non200 = new RemoteService(url + "/fail").sendParameter("svc", params());
		assertEquals("error", non200.getType());
		// A non-200 status becomes an error entity: the error prefix, the connect-failure text and
		// the status code.
		assertEquals("返回信息错误访问服务器失败,code=500", non200.getMessage());

		ResponseEntity unparsable = new RemoteService(url + "/bad").sendParameter("svc", params());
		assertEquals("error", unparsable.getType());
		// An unparsable body also becomes an error entity with the same prefix.
		assertTrue(unparsable.getMessage().startsWith("返回信息错误"));

		ResponseEntity dom4j = new RemoteService(url + "/dom4j").sendParameter("svc", params());
		// A message naming a dom4j exception is replaced by the maintenance message.
		assertEquals("服务器正在维护", dom4j.getMessage());

		int closedPort;
		// Binding and then closing a socket yields a port with nothing listening, so the request
		// below is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ResponseEntity closed = new RemoteService("http://127.0.0.1:" + closedPort + "/face").sendParameter("svc", params());
		assertEquals("error", closed.getType());
		assertEquals("返回信息错误网络连接失败", closed.getMessage());
	}

	@Test
	public void requestUtilJoinsUrlAndServiceBlockingAndInThread() throws Exception {
		ResponseEntity res = RequestUtil.send(url, "svc.validate", params(), "bob", "token");
		assertEquals("success", res.getType());
		// RequestUtil joins base url and service id with "/": /face plus svc.validate gives
		// /face/svc.validate.
		assertEquals("/face/svc.validate", paths.get(0));
		assertEquals("token", bodies.get(0).getString("vcode"));

		final CountDownLatch done = new CountDownLatch(1);
		final ResponseEntity[] answer = new ResponseEntity[1];
		// A base ending in "/" still yields a single slash in the path, as the /face/svc.save
		// check below shows.
		RequestUtil.send(url + "/", "svc.save", params(), "bob", "token", new IResponseListener() {
			@Override
			public void success(ResponseEntity r) {
				answer[0] = r;
				done.countDown();
			}

			@Override
			public void fault(ZBoxException e) {
				// fault also releases the latch, so a failure shows up as a null answer instead of
				// a ten-second wait.
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("ok", answer[0].getMessage());
		assertEquals("/face/svc.save", paths.get(1));
		assertEquals("bob", bodies.get(1).getString("loginname"));

		// postJson returns the raw reply body, unparsed.
		String raw = RequestUtil.postJson(url + "/ok", "{\"serviceid\":\"raw\"}");
		assertTrue(raw.contains("\"datas\""));
		// An empty string parses to null, not to an error entity.
		assertNull(org.brivilix.mobile.util.JsonUtil.json2response(""));

		final CountDownLatch both = new CountDownLatch(2);
		final List<String> types = Collections.synchronizedList(new ArrayList<String>());
		IResponseListener collect = new IResponseListener() {
			@Override
			public void success(ResponseEntity r) {
				types.add(r.getType());
				both.countDown();
			}

			@Override
			public void fault(ZBoxException e) {
				both.countDown();
			}
		};
		// Two background calls on one instance, both sent before the 300 ms delayed replies, must
		// each end in success.
		RemoteService shared = new RemoteService(url + "/slow");
		shared.sendParameterInThread("svc.match", params(), collect);
		shared.sendParameterInThread("svc.match", params(), collect);
		assertTrue(both.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("success", "success"), types);
	}
}
