/*
 * STAND-IN for the face service (not available here): a small HTTP server on 127.0.0.1 speaking
 * the JSON wire format of org.brivilix.mobile (request {serviceid, loginname, vcode,
 * remoteaddress, params}, answer {type, message, result, datas}). The person file lists card
 * numbers with names; enrolled photos are kept as JPEG files under the photo folder, one folder
 * per card. A match is scored by comparing small gray thumbnails of the photos' face regions.
 * Compiled with the tests and the start only.
 */
package com.fenbetor.mobile.bios.stubs;

import com.fenbetor.mobile.bios.common.Attribute;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceServiceStub {
	/** A match needs a score of at least this. */
	public static final double MATCH_SCORE = 0.8;
	private static final int THUMB = 16;

	private final Map<String, String> persons = new LinkedHashMap<String, String>();
	private final File photoDir;
	private final HttpServer server;

	public FaceServiceStub(int port, File personFile, File photoDir) throws IOException {
		for (String line : Files.readAllLines(personFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split(",");
			if (!line.startsWith("#") && fields.length == 2) {
				persons.put(fields[0].trim(), fields[1].trim());
			}
		}
		this.photoDir = photoDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the service and points the app's settings at it. */
	public static FaceServiceStub startForApp(int port, File personFile, File photoDir) throws IOException {
		FaceServiceStub stub = new FaceServiceStub(port, personFile, photoDir);
		Attribute.BASE_URL = stub.url();
		Attribute.GET_URL = stub.url();
		return stub;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/face/service";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = serve(request.getString("serviceid"), request.getJSONObject("params"));
		} catch (Exception e) {
			answer = error("请求错误: " + e.getMessage());
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject serve(String serviceid, JSONObject params) throws Exception {
		String cardno = params.optString("cardno");
		String name = persons.get(cardno);
		JSONArray datas = new JSONArray();
		if (serviceid.equals(Attribute.SERVICE_FACE_VALIDATECARDINFO)) {
			if (name != null) {
				datas.put(new JSONObject().put("cardno", cardno).put("name", name));
			}
			return answer("success", "", datas);
		}
		if (serviceid.equals(Attribute.SERVICE_FACE_SAVE)) {
			List<byte[]> photos = decodePhotos(params.optString("photo"));
			if (name == null) {
				return error("人脸识别系统不存在该身份信息");
			}
			if (photos.isEmpty()) {
				return error("没有人脸照片");
			}
			File dir = new File(photoDir, cardno);
			dir.mkdirs();
			for (File old : dir.listFiles()) {
				old.delete();
			}
			for (int i = 0; i < photos.size(); i++) {
				Files.write(new File(dir, i + ".jpg").toPath(), photos.get(i));
			}
			datas.put(new JSONObject().put("cardno", cardno).put("name", name));
			return answer("success", "人脸采集成功", datas);
		}
		if (serviceid.equals(Attribute.SERVICE_FACE_MATCH_CARDNO_FACE)) {
			File[] saved = new File(photoDir, cardno).listFiles();
			if (name == null || saved == null || saved.length == 0) {
				return error("该身份未采集人脸");
			}
			double score = 0;
			for (byte[] photo : decodePhotos(params.optString("photo"))) {
				for (File file : saved) {
					score = Math.max(score, similarity(photo, Files.readAllBytes(file.toPath())));
				}
			}
			score = Math.round(score * 10000) / 10000.0;
			datas.put(new JSONObject().put("name", name).put("score", score).put("ismatch", score >= MATCH_SCORE));
			return answer("success", "", datas);
		}
		return error("未知服务: " + serviceid);
	}

	private static List<byte[]> decodePhotos(String joined) {
		List<byte[]> photos = new ArrayList<byte[]>();
		for (String part : joined.split(",")) {
			if (!part.trim().isEmpty()) {
				photos.add(Base64.getDecoder().decode(part.trim()));
			}
		}
		return photos;
	}

	/** 1 minus the mean absolute difference of the two photos' gray thumbnails, 0..1. */
	static double similarity(byte[] a, byte[] b) throws IOException {
		double[] ta = thumbnail(a);
		double[] tb = thumbnail(b);
		double diff = 0;
		for (int i = 0; i < ta.length; i++) {
			diff += Math.abs(ta[i] - tb[i]);
		}
		return 1 - diff / ta.length / 255;
	}

	/**
	 * The mean gray of THUMB x THUMB cells over the photo's face region: the box of the pixels
	 * brighter than the middle of its gray range (the whole photo when it is flat).
	 */
	private static double[] thumbnail(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (image == null) {
			throw new IOException("not an image");
		}
		int w = image.getWidth();
		int h = image.getHeight();
		double[] gray = new double[w * h];
		double min = 255, max = 0;
		for (int i = 0; i < gray.length; i++) {
			int rgb = image.getRGB(i % w, i / w);
			gray[i] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
			min = Math.min(min, gray[i]);
			max = Math.max(max, gray[i]);
		}
		int left = 0, top = 0, right = w, bottom = h;
		if (max - min > 32) {
			left = w;
			top = h;
			right = 0;
			bottom = 0;
			for (int i = 0; i < gray.length; i++) {
				if (gray[i] > (min + max) / 2) {
					left = Math.min(left, i % w);
					right = Math.max(right, i % w + 1);
					top = Math.min(top, i / w);
					bottom = Math.max(bottom, i / w + 1);
				}
			}
		}
		double[] sums = new double[THUMB * THUMB];
		int[] counts = new int[THUMB * THUMB];
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int cell = ((y - top) * THUMB / (bottom - top)) * THUMB + (x - left) * THUMB / (right - left);
				sums[cell] += gray[y * w + x];
				counts[cell]++;
			}
		}
		for (int i = 0; i < sums.length; i++) {
			sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
		}
		return sums;
	}

	private static JSONObject error(String message) {
		return answer("error", message, new JSONArray());
	}

	private static JSONObject answer(String type, String message, JSONArray datas) {
		try {
			return new JSONObject().put("type", type).put("message", message)
					.put("result", type.equals("success") ? 1 : 0).put("datas", datas);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
