package com.weltarix.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageStructTest {
	private static final String XML = "<imageResult name=\"r1\" timeStamp=\"7\" lighting=\"0.5\">"
			+ "<listPoint cnt=\"3\"><Point x=\"1\" y=\"2\"/><Point x=\"3\" y=\"4\"/><Point x=\"5\" y=\"6\"/></listPoint>"
			+ "<listRect><Rect label=\"a\" left=\"1\" top=\"2\" right=\"3\" bottom=\"4\"/></listRect>"
			+ "<listQuad><Quad label=\"q\" x1=\"10\" y1=\"20\" x2=\"1\" y2=\"1\" x3=\"2\" y3=\"2\" x4=\"3\" y4=\"3\"/></listQuad>"
			+ "<listFace><Face label=\"f\" name=\"张三\" left=\"10\" top=\"20\" right=\"110\" bottom=\"140\"/></listFace>"
			+ "<listHotSpot><HotSpot label=\"h\" radius=\"10\" cx=\"0\" cy=\"0\" image=\"http://x/pic.jpg\"/></listHotSpot>"
			+ "<listHand cnt=\"1\"><Hand left=\"10\" top=\"20\" right=\"50\" bottom=\"80\" type=\"1\"/></listHand>"
			+ "<Rect left=\"9\"/></imageResult>";

	@Test
	public void parsesAResultIntoItsLists() {
		ImageStruct.ImageResult result = new ImageStruct.ImageResult();
		result.parseXML(XML);

		assertEquals("r1", result.getName());
		assertEquals(7, result.getTimeStamp());
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, result.mListPoint);
		assertEquals(2, result.mListRect.size());
		assertEquals(3, result.mListRect.get(0).mRect_right);
		assertEquals("张三", result.mListFace.get(0).mName);
		assertEquals(140, result.mListFace.get(0).mRect_bottom);
		ImageStruct.ImageResult.HandRect hand = result.mListHand.get(0);
		assertEquals(30f, hand.mCX, 0);
		assertEquals(18f, hand.mRadius, 0);
		assertNull(result.mListHead);

		ImageStruct.ImageResult.HotSpot spot = result.mListHotSpot.get(0);
		assertTrue(spot.testSpot(14, 0));
		assertTrue(!spot.testSpot(15, 0));

		ImageStruct.ImageResult.Quadangle quad = result.mListQuad.get(0);
		quad.multiply(2, 5, 5);
		assertEquals(25, quad.mPointA.x);
		assertEquals(45, quad.mPointA.y);
	}

	@Test
	public void copiesAndCombinesResults() {
		ImageStruct.ImageResult source = new ImageStruct.ImageResult();
		source.parseXML(XML);
		ImageStruct.ImageResult copy = new ImageStruct.ImageResult();
		copy.deepCopy(source);
		source.mListPoint[0] = 99;
		assertEquals(1, copy.mListPoint[0]);
		assertEquals(source.mListFace.get(0).mRect_left, copy.mListFace.get(0).mRect_left);
		assertTrue(source.mListFace.get(0) != copy.mListFace.get(0));

		copy.combine(source);
		assertEquals(12, copy.mListPoint.length);
		assertEquals(99, copy.mListPoint[6]);
		assertEquals(4, copy.mListRect.size());
		assertEquals(2, copy.mListFace.size());
	}

	@Test
	public void writesTheFieldsTheImageAndTheClosingBoundary() throws Exception {
		ImageStruct.ImageRequest request = new ImageStruct.ImageRequest(ImageStruct.ImageRequest.SERVICE_TYPE_SAVE, 5, 9, 1, 2, 3, 4);
		request.setSideInfo("u", "d");
		request.getJpgBuffer().write(new byte[] { (byte) 0xff, (byte) 0xd8, 0x01 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.outputHttp(new DataOutputStream(out), "BND");
		String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);

		assertTrue(text.startsWith("--BND\r\nContent-Disposition: form-data; name=\"serviceType\"\r\n\r\n1\r\n"));
		assertTrue(text.contains("name=\"roiBottom\"\r\n\r\n4\r\n"));
		assertTrue(text.contains("name=\"imageDesc\"\r\n\r\nd\r\n"));
		assertTrue(text.contains("filename=\"image.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n\u00ff\u00d8\u0001\r\n"));
		assertTrue(text.endsWith("\r\n--BND--\r\n"));

		out.reset();
		new ImageStruct.ImageRequest(ImageStruct.ImageRequest.SERVICE_TYPE_SAVE, 5, 9, 1, 2, 3, 4).outputHttp(new DataOutputStream(out), "BND");
		text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("name=\"imageUrl\"\r\n\r\n\r\n"));
	}

	@Test
	public void hotSpotImageComesFromTheLocalFolderOrTheDefault() throws Exception {
		ImageStruct.ImageResult result = new ImageStruct.ImageResult();
		result.parseXML(XML);
		ImageStruct.ImageResult.HotSpot spot = result.mListHotSpot.get(0);
		File dir = java.nio.file.Files.createTempDirectory("spots").toFile();
		ImageStruct.setLocalDir(dir.getPath());
		Bitmap fallback = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageStruct.setDefaultBitmap(fallback);
		assertEquals(dir.getPath() + "/pic.jpg.png", spot.getImagePath());
		assertSame(fallback, spot.getImageBitmap());

		ImageStruct.ImageInfo info = new ImageStruct.ImageInfo(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		assertEquals(8, info.mNumFaces);
		assertEquals(9, info.mNumPersons);
		ImageStruct.cleanUp();
	}
}
