/*
 * Checks the image rotation, preview sizing and contact reading helpers. NV21 rotation is traced
 * on a tiny 4x2 frame at each right angle. SFHCameraCallback.adjustSize is run against a laid-out
 * view. ContactReader reads through a content provider registered under the contacts authority.
 */
package com.fenbetor.mobile.bios.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** A 4x2 NV21 frame: luma 1..8 row by row, chroma pairs (V,U) = (10,11) (12,13). */
	private static final byte[] FRAME = { 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13 };

	@Test
	public void rotatesNv21Frames() {
		assertArrayEquals(FRAME, ImageHelper.rotateYUV420sp(FRAME, 4, 2, 0));
		// At 90 degrees the output is 2 wide and 4 high, and each row reads one source column from
		// bottom to top, so the first row is 5,1; the single chroma row becomes a column, keeping
		// the pair order.
		assertArrayEquals(new byte[] { 5, 1, 6, 2, 7, 3, 8, 4, 10, 11, 12, 13 }, ImageHelper.rotateYUV420sp(FRAME, 4, 2, 90));
		// At 180 degrees the luma order is reversed and so is the order of the (V,U) pairs, while
		// the bytes inside each pair keep their order.
		assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1, 12, 13, 10, 11 }, ImageHelper.rotateYUV420sp(FRAME, 4, 2, 180));
		// At 270 degrees the first row is the last source column read top down, giving 4,8.
		assertArrayEquals(new byte[] { 4, 8, 3, 7, 2, 6, 1, 5, 12, 13, 10, 11 }, ImageHelper.rotateYUV420sp(FRAME, 4, 2, 270));
	}

	@Test
	public void adjustSizeFitsTheViewToThePreview() {
		SFHCameraCallback.sPreviewWidth = 640;
		// A 640x480 preview in a view 1080 wide: the height becomes 1080*640/480 = 1440, keeping
		// the 4:3 aspect with the width fixed.
		SFHCameraCallback.sPreviewHeight = 480;
		SFHCameraCallback camera = new SFHCameraCallback(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null, null, -1);
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(1080, 1920));
		view.layout(0, 0, 1080, 1920);
		camera.setAdjustView(view);
		camera.adjustSize();
		assertEquals(1080, view.getLayoutParams().width);
		assertEquals(1440, view.getLayoutParams().height);
	}

	/** Contacts as the contacts provider serves them: one row per contact, one per number. */
	public static class ContactsProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Contact queries get two rows of id and name; any other URI is answered as a phone
			// query.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME });
				contacts.addRow(new Object[] { 1, "张三" });
				contacts.addRow(new Object[] { 2, "李四" });
				return contacts;
			}
			MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// Rows are chosen by exact text match on the selection, so ContactReader must phrase
			// it as CONTACT_ID followed by " = 1" or " = 2"; any other selection gets an empty
			// cursor.
			if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 1")) {
				phones.addRow(new Object[] { "13800000001" });
				phones.addRow(new Object[] { "13800000002" });
			} else if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 2")) {
				phones.addRow(new Object[] { "13900000003" });
			}
			return phones;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The write methods do nothing, since the test only queries.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void readsEveryContactWithAllItsNumbers() {
		// Registers the provider under ContactsContract.AUTHORITY so that ContactReader's queries
		// reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		List<Map<String, List<String>>> contacts = ContactReader.readContracts(RuntimeEnvironment.getApplication());
		// Expected: one single-entry map per contact, in cursor order, with each contact's numbers
		// in row order.
		assertEquals(Arrays.asList(
				Collections.singletonMap("张三", Arrays.asList("13800000001", "13800000002")),
				Collections.singletonMap("李四", Arrays.asList("13900000003"))), contacts);
	}
}
