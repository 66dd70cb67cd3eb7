/*
 * Holds the data passed to and from a remote service over HTTP: ImageRequest writes a session, a
 * region of interest, two text fields and a JPEG buffer as a multipart/form-data body, and
 * ImageResult fills itself from an XML reply into lists of points, rectangles, quadrilaterals,
 * faces, hot spots, hands and heads. Parsing runs through one pull-parser loop in
 * ImageResult.parseXML. That loop clears earlier contents, opens or empties a list on each
 * container tag, and passes each element tag to the matching nested class's parseXMLAttr. deepCopy
 * and combine copy or append another result element by element. Two static values, a cache
 * directory and a fallback bitmap, are shared by every HotSpot when it builds file paths and loads
 * images.
 */
package com.weltarix.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Xml;

import com.weltarix.utils.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ImageStruct {
	protected static final String TAG = "ImageStruct";

	/**
	 * Prefix that HotSpot.getLocalPath puts in front of every file name. It stays null until
	 * setLocalDir is called. String concatenation then turns the null into the literal text
	 * "null", so hot spot paths only make sense after a directory has been set.
	 */
	protected static String mLocalDir = null;

	public static void setLocalDir(String dir) {
		mLocalDir = dir;
	}

	public static String getLocalDir() {
		return mLocalDir;
	}

	/**
	 * Bitmap that HotSpot.getImageBitmap returns when the hot spot's image file does not exist on
	 * disk. It is shared by all hot spots and may itself be null.
	 */
	protected static Bitmap mDefaultBitmap = null;

	public static void setDefaultBitmap(Bitmap bitmap) {
		mDefaultBitmap = bitmap;
	}

	public static Bitmap getDefaultBitmap() {
		return mDefaultBitmap;
	}

	/**
	 * Resets both shared values at once. After this call, hot spot paths begin with the text
	 * "null" and missing images resolve to a null bitmap, until the setters run again.
	 */
	public static void cleanUp() {
		mLocalDir = null;
		mDefaultBitmap = null;
	}

	/**
	 * Unpacks a flat integer buffer into named fields, one slot per field, in a fixed order.
	 */
	public static class ImageInfo {
		/**
		 * Package-private, so only code in this package can make an all-zero instance. Outside
		 * code must go through the int[] constructor.
		 */
		ImageInfo() {
			mWidth = mHeight = 0;
			mInputWidthstep = mInputDatasize = 0;
			mDisplayWidthstep = mDisplayDatasize = 0;
			mFeatureDim = 0;
			mNumPersons = mNumFaces = 0;
		}

		public ImageInfo(int[] info_buffer) {
			setInfo(info_buffer);
		}

		/**
		 * Guard: a buffer shorter than nine entries is ignored as a whole and every field keeps
		 * its previous value, which is all zeros for a new instance. Slots 0 to 8 map in order to
		 * width, height, input widthstep, input datasize, display widthstep, display datasize,
		 * feature dim, faces and persons. Extra entries past index 8 are ignored. A null buffer
		 * throws a NullPointerException when length is read.
		 */
		public void setInfo(int[] info_buffer) {
			if (info_buffer.length >= 9) {
				mWidth = info_buffer[0];
				mHeight = info_buffer[1];
				mInputWidthstep = info_buffer[2];
				mInputDatasize = info_buffer[3];
				mDisplayWidthstep = info_buffer[4];
				mDisplayDatasize = info_buffer[5];
				mFeatureDim = info_buffer[6];
				mNumFaces = info_buffer[7];
				mNumPersons = info_buffer[8];
			}
		}

		public int mWidth;
		public int mHeight;
		public int mInputWidthstep;
		public int mInputDatasize;
		public int mDisplayWidthstep;
		public int mDisplayDatasize;
		public int mFeatureDim;
		public int mNumFaces;
		public int mNumPersons;
	}

	/**
	 * Common base for requests and results. It carries a name, a timestamp and a lighting value,
	 * and subclasses read and write these fields directly.
	 */
	public static class ImageItem {
		/**
		 * -1 marks the timestamp and the lighting as not yet set. ImageResult.combine only takes
		 * over another result's name and timestamp when that timestamp is above zero, so a default
		 * item never overwrites a real one.
		 */
		ImageItem() {
			mName = "";
			mTimeStamp = -1;
			mLighting = -1;
		}

		/**
		 * Lighting is not assigned here and keeps its field initializer of -1.
		 */
		ImageItem(String _name, long _timeStamp) {
			mName = _name;
			mTimeStamp = _timeStamp;
		}

		public void setName(String _name, long _timeStamp) {
			mName = _name;
			mTimeStamp = _timeStamp;
		}

		public String getName() {
			return mName;
		}

		public long getTimeStamp() {
			return mTimeStamp;
		}

		public void setLighting(float lighting) {
			mLighting = lighting;
		}

		public float getLighting() {
			return mLighting;
		}

		protected String mName;
		public long mTimeStamp;
		/**
		 * -1 is both the initial value and the value ImageResult.clear restores. It is replaced
		 * only by a "lighting" attribute on the imageResult tag or by deepCopy.
		 */
		public float mLighting = -1;
	}

	/**
	 * Builds one upload: service type, session, timestamp, a region of interest as four integer
	 * edges, a URL and a description, plus the JPEG bytes collected in mJpgBuffer.
	 */
	public static class ImageRequest extends ImageItem {
		/**
		 * Each nonzero service type is a distinct single bit from 0x1 to 0x400, so several types
		 * can be OR-ed into one int and tested with AND. 0 means no bit is set.
		 */
		public static final int SERVICE_TYPE_DEFAULT = 0;
		public static final int SERVICE_TYPE_SAVE = 1;
		public static final int SERVICE_TYPE_RFACEGA = 2;
		public static final int SERVICE_TYPE_LFACEGA = 4;
		public static final int SERVICE_TYPE_RETRIEVE = 8;
		public static final int SERVICE_TYPE_REGISTER = 0x10;
		public static final int SERVICE_TYPE_RFACERECOG = 0x20;
		public static final int SERVICE_TYPE_LFACERECOG = 0x40;
		public static final int SERVICE_TYPE_LFACEDETECT = 0x80;
		public static final int SERVICE_TYPE_LFACEBUILDIN = 0x100;
		public static final int SERVICE_TYPE_LGESTUREDETECT = 0x200;
		public static final int SERVICE_TYPE_LGESTURETRACK = 0x400;

		/**
		 * Minimum initial capacity of the JPEG buffer. The stream still grows on its own if more
		 * bytes are written, so this only avoids early reallocations.
		 */
		protected final static int DEFAULT_JPG_BUFFER_SIZE = 60000;

		/**
		 * Session -1 and an empty URL and description are the unset values. The name and timestamp
		 * come from ImageItem's default constructor, as "" and -1.
		 */
		ImageRequest() {
			mServiceType = SERVICE_TYPE_DEFAULT;
			mSessionID = -1;
			mJpgBuffer = new ByteArrayOutputStream(DEFAULT_JPG_BUFFER_SIZE);
			mROI_bottom = mROI_right = mROI_top = mROI_left = 0;
			mImageUrl = "";
			mImageDesc = "";
		}

		/**
		 * The requested size only raises the initial capacity and never lowers it. For example,
		 * 20000 gives 60000, while 100000 gives 100000.
		 */
		ImageRequest(int jpgBufferSize) {
			mServiceType = SERVICE_TYPE_DEFAULT;
			mSessionID = -1;
			if (jpgBufferSize > DEFAULT_JPG_BUFFER_SIZE)
				mJpgBuffer = new ByteArrayOutputStream(jpgBufferSize);
			else
				mJpgBuffer = new ByteArrayOutputStream(DEFAULT_JPG_BUFFER_SIZE);
			mROI_bottom = mROI_right = mROI_top = mROI_left = 0;
			mImageUrl = "";
			mImageDesc = "";
		}

		/**
		 * The name is always empty here. Lighting stays -1 from the ImageItem field initializer,
		 * because the two-argument super constructor does not set it.
		 */
		ImageRequest(int _ServiceType, long _sessionID, long _timeStamp, int roi_left, int roi_top, int roi_right, int roi_bottom) {
			super("", _timeStamp);
			mServiceType = _ServiceType;
			mSessionID = _sessionID;
			mJpgBuffer = new ByteArrayOutputStream(DEFAULT_JPG_BUFFER_SIZE);
			mROI_left = roi_left;
			mROI_top = roi_top;
			mROI_right = roi_right;
			mROI_bottom = roi_bottom;
			mImageUrl = "";
			mImageDesc = "";
		}

		/**
		 * Only empties the JPEG buffer; the stream keeps its allocated capacity. Service type,
		 * session, ROI and text fields stay as they are, so one instance can be reused for the
		 * next frame.
		 */
		public void clear() {
			mJpgBuffer.reset();
		}

		public void setServiceType(int _ServiceType) {
			mServiceType = _ServiceType;
		}

		/**
		 * Sets the timestamp inherited from ImageItem directly, without touching the name.
		 */
		public void setImageRequest(long _sessionID, long _timeStamp) {
			mSessionID = _sessionID;
			mTimeStamp = _timeStamp;
		}

		public void setROI(int roi_left, int roi_top, int roi_right, int roi_bottom) {
			mROI_left = roi_left;
			mROI_top = roi_top;
			mROI_right = roi_right;
			mROI_bottom = roi_bottom;
		}

		public void setSideInfo(String _url, String _description) {
			mImageUrl = _url;
			mImageDesc = _description;
		}

		/**
		 * Returns the live stream, not a copy. Bytes written here are exactly what outputHttpImage
		 * sends, so the image must be fully written before outputHttp is called, and clear() is
		 * needed between frames to avoid appending to the previous image.
		 */
		public ByteArrayOutputStream getJpgBuffer() {
			return mJpgBuffer;
		}

		/**
		 * Writes the fields in a fixed order: nine text parts, then the image part, then the
		 * closing delimiter. The boundary has to match the one the caller declares in the
		 * request's multipart Content-Type header, or the receiver cannot split the parts. Numeric
		 * fields are sent as their decimal text.
		 */
		public void outputHttp(DataOutputStream os, String boundary) throws IOException {
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";

			outputHttpField(os, boundary, "serviceType", Integer.toString(mServiceType));
			outputHttpField(os, boundary, "sessionID", Long.toString(mSessionID));
			outputHttpField(os, boundary, "timeStamp", Long.toString(mTimeStamp));
			outputHttpField(os, boundary, "roiLeft", Integer.toString(mROI_left));
			outputHttpField(os, boundary, "roiTop", Integer.toString(mROI_top));
			outputHttpField(os, boundary, "roiRight", Integer.toString(mROI_right));
			outputHttpField(os, boundary, "roiBottom", Integer.toString(mROI_bottom));

			outputHttpField(os, boundary, "imageUrl", mImageUrl);
			outputHttpField(os, boundary, "imageDesc", mImageDesc);

			outputHttpImage(os, boundary);

			// The closing delimiter is the boundary with two hyphens on both sides. Without it the
			// multipart body is left unterminated.
			os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			os.flush();
		}

		/**
		 * Writes one text part: the delimiter line, a Content-Disposition header, a blank line,
		 * the value, and CRLF. DataOutputStream.writeBytes keeps only the low eight bits of each
		 * char, so any character above 0xFF in the name or value goes out as that low byte only.
		 */
		protected void outputHttpField(DataOutputStream os, String boundary, String name, String value) throws IOException {
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";

			os.writeBytes(twoHyphens + boundary + lineEnd);
			os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
			os.writeBytes(lineEnd);
			os.writeBytes(value);
			os.writeBytes(lineEnd);
			os.flush();
		}

		/**
		 * Writes the image as a file part named "image" with filename image.jpg and a generic
		 * binary content type. The raw buffer bytes follow the blank line unchanged.
		 */
		protected void outputHttpImage(DataOutputStream os, String boundary) throws IOException {
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";

			os.writeBytes(twoHyphens + boundary + lineEnd);
			os.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"" + lineEnd);
			os.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			os.writeBytes(lineEnd);
			// toByteArray returns a copy of the buffer, and size() equals that copy's length, so
			// the whole JPEG is written.
			os.write(getJpgBuffer().toByteArray(), 0, getJpgBuffer().size());
			os.writeBytes(lineEnd);
			os.flush();
		}

		protected int mServiceType;

		/**
		 * -1 until set through the full constructor or setImageRequest.
		 */
		protected long mSessionID;

		protected ByteArrayOutputStream mJpgBuffer;

		/**
		 * The region of interest as four edges. All four default to 0, and they are sent as the
		 * roiLeft, roiTop, roiRight and roiBottom fields.
		 */
		protected int mROI_left;
		protected int mROI_top;
		protected int mROI_right;
		protected int mROI_bottom;

		protected String mImageUrl;
		protected String mImageDesc;
	}

	/**
	 * Holds one parsed reply. Each kind of element has its own list, and a list stays null until a
	 * container tag or a copy or merge creates it.
	 */
	public static class ImageResult extends ImageItem {
		/**
		 * Apart from MouseNullEvent, each constant is a distinct single bit, so several events can
		 * be held together in one int.
		 */
		public static final int MouseNullEvent = 0;
		public static final int MouseClickEvent = 1;
		public static final int MouseLeftButtonDownEvent = 8;
		public static final int MouseLeftButtonUpEvent = 4;
		public static final int MousePageLeftEvent = 16;
		public static final int MousePageRightEvent = 32;
		public static final int MouseDragLeftEvent = 0x1000;
		public static final int MouseDragRightEvent = 0x2000;
		public static final int MouseDragUpEvent = 0x4000;
		public static final int MouseDragDownEvent = 0x8000;
		public static final int MouseDragDownTick = 0x10000; // tick-shaped dragdown event
		public static final int MouseDragDownCircle = 0x20000;
		public static final int MouseDragDownBack = 0x40000; // back-shaped dragdown event
		public static final int MouseLeftButtonKeepDown = 0x100000;
		public static final int MouseOutOfROIEvent = 0x200;
		public static final int MouseMoveEvent = 0x400;
		public static final int MouseHandWaving = 0x800;

		public ImageResult() {
			super();
		}

		public ImageResult(String _name, long _timeStamp) {
			super(_name, _timeStamp);
		}

		/**
		 * mListPoint is set to null rather than emptied, while the other lists are emptied but
		 * kept. After clear(), a Point tag is therefore ignored until a new listPoint tag appears,
		 * but Rect, Face and the other tags are still accepted into their existing lists.
		 */
		public void clear() {
			if (mListPoint != null)
				mListPoint = null;

			if (mListRect != null)
				mListRect.clear();
			if (mListQuad != null)
				mListQuad.clear();
			if (mListFace != null)
				mListFace.clear();
			if (mListHotSpot != null)
				mListHotSpot.clear();
			if (mListHand != null)
				mListHand.clear();
			if(mListHead != null)
			    mListHead.clear();
			mLighting = -1;
		}

		/**
		 * Replaces this result with a copy of the argument. It clears first, then copies name,
		 * timestamp and lighting, and then rebuilds each list the source has, using the element
		 * copy constructors. A list that is null in the source is left empty here, not null, if it
		 * already existed, except points, which clear() has already set to null.
		 */
		public void deepCopy(ImageResult _imageResult) {
			clear();

			mName = _imageResult.mName;
			mTimeStamp = _imageResult.mTimeStamp;
			mLighting = _imageResult.mLighting;

			// A fresh array is made, so later changes to the source points do not show up in this
			// result.
			if (_imageResult.mListPoint != null) {
				mListPoint = new int[_imageResult.mListPoint.length];
				System.arraycopy(_imageResult.mListPoint, 0, mListPoint, 0, mListPoint.length);
			}
			// The target list is already empty after clear(). Creating it when it is null lets a
			// new result receive lists it never parsed.
			if (_imageResult.mListRect != null) {
				if (mListRect != null) {
					mListRect.clear();
				} else {
					mListRect = new ArrayList<ImageResult.Rectangle>();
				}
				for (Rectangle rect : _imageResult.mListRect) {
					Rectangle newRect = new Rectangle(rect);
					mListRect.add(newRect);
				}
			}
			if (_imageResult.mListQuad != null) {
				if (mListQuad != null) {
					mListQuad.clear();
				} else {
					mListQuad = new ArrayList<ImageResult.Quadangle>();
				}
				for (Quadangle quad : _imageResult.mListQuad) {
					Quadangle newQuad = new Quadangle(quad);
					mListQuad.add(newQuad);
				}
			}
			if (_imageResult.mListFace != null) {
				if (mListFace != null) {
					mListFace.clear();
				} else {
					mListFace = new ArrayList<ImageResult.FaceRect>();
				}
				for (FaceRect face : _imageResult.mListFace) {
					FaceRect newFace = new FaceRect(face);
					mListFace.add(newFace);
				}
			}
			if (_imageResult.mListHotSpot != null) {
				if (mListHotSpot != null) {
					mListHotSpot.clear();
				} else {
					mListHotSpot = new ArrayList<ImageResult.HotSpot>();
				}
				for (final HotSpot spot : _imageResult.mListHotSpot) {
					HotSpot newSpot = new HotSpot(spot);
					mListHotSpot.add(newSpot);
				}
			}
			if (_imageResult.mListHand != null) {
				if (mListHand != null) {
					mListHand.clear();
				} else {
					mListHand = new ArrayList<ImageResult.HandRect>();
				}
				for (HandRect hand : _imageResult.mListHand) {
					HandRect newHand = new HandRect(hand);
					mListHand.add(newHand);
				}
			}
			if (_imageResult.mListHead != null) {
				if (mListHead != null) {
					mListHead.clear();
				} else {
					mListHead = new ArrayList<ImageResult.HeadRect>();
				}
				for (HeadRect head : _imageResult.mListHead) {
					HeadRect newHead = new HeadRect(head);
					mListHead.add(newHead);
				}
			}

		}

		/**
		 * Appends another result's contents to this one without clearing. Lists grow, points are
		 * concatenated, and lighting is left untouched.
		 */
		public void combine(ImageResult _imageResult) {
			// Name and timestamp are taken over only when the other timestamp is positive. A
			// default result with -1 therefore never resets this result's identity.
			if (_imageResult.mTimeStamp > 0) {
				mName = _imageResult.mName;
				mTimeStamp = _imageResult.mTimeStamp;
			}

			if (_imageResult.mListPoint != null) {
				if (mListPoint == null) {
					mListPoint = new int[_imageResult.mListPoint.length];
					System.arraycopy(_imageResult.mListPoint, 0, mListPoint, 0, mListPoint.length);
				} else {
					// Existing points come first and the incoming points follow. For example,
					// [1,2] combined with [3,4,5,6] becomes [1,2,3,4,5,6], which is still flat x,y
					// pairs.
					int[] tempListPoint = new int[_imageResult.mListPoint.length + mListPoint.length];
					System.arraycopy(mListPoint, 0, tempListPoint, 0, mListPoint.length);
					System.arraycopy(_imageResult.mListPoint, 0, tempListPoint, mListPoint.length, _imageResult.mListPoint.length);
					mListPoint = tempListPoint;
				}
			}
			if (_imageResult.mListRect != null) {
				if (mListRect == null)
					mListRect = new ArrayList<ImageResult.Rectangle>();
				for (Rectangle rect : _imageResult.mListRect) {
					Rectangle newRect = new Rectangle(rect);
					mListRect.add(newRect);
				}
			}
			if (_imageResult.mListQuad != null) {
				if (mListQuad == null)
					mListQuad = new ArrayList<ImageResult.Quadangle>();
				for (Quadangle quad : _imageResult.mListQuad) {
					Quadangle newQuad = new Quadangle(quad);
					mListQuad.add(newQuad);
				}
			}
			if (_imageResult.mListFace != null) {
				if (mListFace == null)
					mListFace = new ArrayList<ImageResult.FaceRect>();
				for (FaceRect face : _imageResult.mListFace) {
					FaceRect newFace = new FaceRect(face);
					mListFace.add(newFace);
				}
			}
			if (_imageResult.mListHotSpot != null) {
				if (mListHotSpot == null)
					mListHotSpot = new ArrayList<ImageResult.HotSpot>();
				for (final HotSpot spot : _imageResult.mListHotSpot) {
					HotSpot newSpot = new HotSpot(spot);
					mListHotSpot.add(newSpot);
				}
			}
			if (_imageResult.mListHand != null) {
				if (mListHand == null)
					mListHand = new ArrayList<ImageResult.HandRect>();
				for (HandRect hand : _imageResult.mListHand) {
					HandRect newHand = new HandRect(hand);
					mListHand.add(newHand);
				}
			}
			if (_imageResult.mListHead != null) {
                if (mListHead == null)
                    mListHead = new ArrayList<ImageResult.HeadRect>();
                for (HeadRect head : _imageResult.mListHead) {
                    HeadRect newHead = new HeadRect(head);
                    mListHead.add(newHead);
                }
            }
		}

		/**
		 * Wraps the text in a StringReader so both overloads share one parser.
		 */
		public void parseXML(String text) {
			parseXML(new StringReader(text));
		}

		/**
		 * Clears this result first, so a reply replaces earlier contents rather than adding to
		 * them. Any parser, I/O or number-format error is rethrown as a RuntimeException, which
		 * can leave the result partly filled.
		 */
		public void parseXML(Reader in) {
			clear();

			XmlPullParser parser = Xml.newPullParser();

			try {
				parser.setInput(in);

				int eventType, cntPt = 0;
				// Walks events until END_DOCUMENT. cntPt counts how many ints of mListPoint are
				// filled and is reset on each listPoint tag.
				for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						final String name = parser.getName();
						// Tag names are matched case-insensitively. The first chain handles the
						// root and the container tags; the second chain below handles element
						// tags, so one tag name is never handled by both chains.
						if (name.equalsIgnoreCase("imageResult")) {
							parseXMLAttr(parser);
						} else if (name.equalsIgnoreCase("listPoint")) {
							final int cntAttr = parser.getAttributeCount();
							int cnt = 1;
							if (cntAttr == 1 && parser.getAttributeName(0).equalsIgnoreCase("cnt")) {
								cnt = Integer.parseInt(parser.getAttributeValue(0));
							}
							// cnt 0 gives a zero-length array, and any other count gives two
							// slots. The growth step below enlarges the array as points arrive.
							mListPoint = new int[cnt == 0 ? 0 : 2];
							cntPt = 0;
							LogManager.d(TAG, "listPoint: " + Integer.toString(cntAttr));
						} else if (name.equalsIgnoreCase("listRect")) {
							if (mListRect != null) {
								mListRect.clear();
							} else {
								mListRect = new ArrayList<ImageResult.Rectangle>();
							}
							final int cntAttr = parser.getAttributeCount();
							LogManager.d(TAG, "listRect: " + Integer.toString(cntAttr));
						} else if (name.equalsIgnoreCase("listQuad")) {
							if (mListQuad != null) {
								mListQuad.clear();
							} else {
								mListQuad = new ArrayList<ImageResult.Quadangle>();
							}
							final int cntAttr = parser.getAttributeCount();
							LogManager.d(TAG, "listQuad: " + Integer.toString(cntAttr));
						} else if (name.equalsIgnoreCase("listFace")) {
							if (mListFace != null) {
								mListFace.clear();
							} else {
								mListFace = new ArrayList<ImageResult.FaceRect>();
							}
							final int cntAttr = parser.getAttributeCount();

							LogManager.d(TAG, "mListFace: " + Integer.toString(cntAttr) + mListFace.size());
						} else if (name.equalsIgnoreCase("listHotSpot")) {
							if (mListHotSpot != null) {
								mListHotSpot.clear();
							} else {
								mListHotSpot = new ArrayList<ImageResult.HotSpot>();
							}
							final int cntAttr = parser.getAttributeCount();
							LogManager.d(TAG, "listHotSpot: " + Integer.toString(cntAttr));
						} else if (name.equalsIgnoreCase("listHand")) {
							if (mListHand != null) {
								mListHand.clear();
							} else {
								mListHand = new ArrayList<ImageResult.HandRect>();
							}
							final int cntAttr = parser.getAttributeCount();
							if (cntAttr == 1) {
								if (parser.getAttributeName(0).equalsIgnoreCase("cnt")) {
									final int cnt = Integer.parseInt(parser.getAttributeValue(0));
									if (cnt <= 0) {
										mListHand = null;
										LogManager.e(TAG, "parseXML listHand cnt expect:" + cntAttr + ",receive:" + cnt);
									}
								}
							}
							LogManager.d(TAG, "mListHand: " + Integer.toString(cntAttr));
						} else if (name.equalsIgnoreCase("listHead")) {
							if (mListHead != null) {
								mListHead.clear();
							} else {
								mListHead = new ArrayList<ImageResult.HeadRect>();
							}
							final int cntAttr = parser.getAttributeCount();
							LogManager.d(TAG, "mListHead: " + Integer.toString(cntAttr) + mListHead.size());
						}
						// Each element is added only if its list is non-null. It needs a container
						// tag earlier in this document, or a list left over, emptied, from before
						// clear().
						if (name.equalsIgnoreCase("Point")) {
							if (mListPoint != null) {
								Point pt = new Point();
								parseXMLPoint(parser, pt);
								// Capacity doubles when the next pair would not fit. Tracing three
								// points from a two-slot array: the first fits and cntPt becomes
								// 2; the second grows the array to 4; the third grows it to 8 with
								// cntPt 6. The end tag then trims the array to 6.
								if (cntPt + 2 > mListPoint.length) {
									mListPoint = Arrays.copyOf(mListPoint, Math.max(2, mListPoint.length * 2));
								}
								mListPoint[cntPt] = pt.x;
								mListPoint[cntPt + 1] = pt.y;
								cntPt += 2;
								LogManager.d(TAG, "Point: " + pt.toString());
							}
						} else if (name.equalsIgnoreCase("Rect")) {
							if (mListRect != null) {
								Rectangle rect = new Rectangle();
								rect.parseXMLAttr(parser);
								mListRect.add(rect);
								LogManager.d(TAG, rect.toString());
							}
						} else if (name.equalsIgnoreCase("Quad")) {
							if (mListQuad != null) {
								Quadangle quad = new Quadangle();
								quad.parseXMLAttr(parser);
								mListQuad.add(quad);
								LogManager.d(TAG, quad.toString());
							}
						} else if (name.equalsIgnoreCase("Face")) {
							if (mListFace != null) {
								FaceRect face = new FaceRect();
								face.parseXMLAttr(parser);
								mListFace.add(face);
								LogManager.d(TAG, face.toString());
							}
						}else if (name.equalsIgnoreCase("Head")) {
                            if (mListHead != null) {
                                HeadRect head = new HeadRect();
                                head.parseXMLAttr(parser);
                                mListHead.add(head);
                                LogManager.d(TAG, head.toString());
                            }
                        } else if (name.equalsIgnoreCase("HotSpot")) {
							if (mListHotSpot != null) {
								HotSpot hotSpot = new HotSpot();
								hotSpot.parseXMLAttr(parser);
								mListHotSpot.add(hotSpot);
								LogManager.d(TAG, hotSpot.toString());
							}
						} else if (name.equalsIgnoreCase("Hand")) {
							if (mListHand != null) {
								HandRect hand = new HandRect();
								hand.parseXMLAttr(parser);
								mListHand.add(hand);
								LogManager.d(TAG, hand.toString());
							}
						}

						break;
					// Trimming to cntPt keeps the array length equal to twice the number of
					// points. An array left with zero points keeps its allocated length.
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("listPoint") && mListPoint != null && cntPt > 0
								&& cntPt < mListPoint.length) {
							mListPoint = Arrays.copyOf(mListPoint, cntPt);
						}
						break;
					}
				}

				// Reached only after END_DOCUMENT. If an exception is thrown, the reader is left
				// to the caller.
				in.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reads name, timestamp and lighting from the root tag. The checks are not chained,
		 * unknown attributes are ignored, and a later duplicate overwrites an earlier one. A
		 * non-numeric timestamp or lighting throws, which parseXML wraps.
		 */
		private void parseXMLAttr(XmlPullParser parser) {
			final int cntAttr = parser.getAttributeCount();
			for (int i = 0; i < cntAttr; ++i) {
				if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
					mName = parser.getAttributeValue(i);
				}
				if (parser.getAttributeName(i).equalsIgnoreCase("timeStamp")) {
					mTimeStamp = Long.parseLong(parser.getAttributeValue(i));
				}
				if (parser.getAttributeName(i).equalsIgnoreCase("lighting")) {
					mLighting = Float.parseFloat(parser.getAttributeValue(i));
				}
			}
		}

		/**
		 * A missing x or y attribute leaves that coordinate at the Point default of 0.
		 */
		private void parseXMLPoint(XmlPullParser parser, Point pt) {
			final int cntAttr = parser.getAttributeCount();
			for (int i = 0; i < cntAttr; ++i) {
				if (parser.getAttributeName(i).equalsIgnoreCase("x")) {
					pt.x = Integer.parseInt(parser.getAttributeValue(i));
				}
				if (parser.getAttributeName(i).equalsIgnoreCase("y")) {
					pt.y = Integer.parseInt(parser.getAttributeValue(i));
				}
			}
		}

		/**
		 * Labelled axis-aligned box stored as four integer edges. All four edges default to 0 and
		 * the label defaults to "".
		 */
		public static class Rectangle {
			Rectangle() {
				mLabel = "";
			}

			Rectangle(String _label, int _left, int _top, int _right, int _bottom) {
				mLabel = _label;
				mRect_left = _left;
				mRect_top = _top;
				mRect_right = _right;
				mRect_bottom = _bottom;
			}

			/**
			 * Copies every field. deepCopy and combine use it so that the two results never share
			 * a Rectangle.
			 */
			Rectangle(Rectangle _rect) {
				mLabel = _rect.mLabel;
				mRect_left = _rect.mRect_left;
				mRect_top = _rect.mRect_top;
				mRect_right = _rect.mRect_right;
				mRect_bottom = _rect.mRect_bottom;
			}

			@Override
			public String toString() {
				return "Rect: " + mLabel + String.format("(%d,%d,%d,%d)", mRect_left, mRect_top, mRect_right, mRect_bottom);
			}

			public String getLabel() {
				return mLabel;
			}

			/**
			 * Matches attribute names case-insensitively. Unknown names are ignored, a later
			 * duplicate wins, and edges that are absent keep their previous values.
			 */
			private void parseXMLAttr(XmlPullParser parser) {
				final int cntAttr = parser.getAttributeCount();
				for (int i = 0; i < cntAttr; ++i) {
					if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
						mLabel = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("left")) {
						mRect_left = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("top")) {
						mRect_top = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("right")) {
						mRect_right = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("bottom")) {
						mRect_bottom = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
			}

			public String mLabel;
			public int mRect_left = 0;
			public int mRect_top = 0;
			public int mRect_right = 0;
			public int mRect_bottom = 0;
		}

		/**
		 * Labelled four-corner shape held as four Points, A to D, in the order given by the x1..x4
		 * and y1..y4 attributes.
		 */
		public static class Quadangle {
			Quadangle() {
				mLabel = "";
			}

			Quadangle(String _label, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
				mLabel = _label;
				mPointA.x = x1;
				mPointA.y = y1;
				mPointB.x = x2;
				mPointB.y = y2;
				mPointC.x = x3;
				mPointC.y = y3;
				mPointD.x = x4;
				mPointD.y = y4;
			}

			/**
			 * Copies the coordinates into this object's own Points instead of sharing the source
			 * Point objects, so scaling one copy does not move the other.
			 */
			Quadangle(Quadangle _quad) {
				mLabel = _quad.mLabel;
				mPointA.x = _quad.mPointA.x;
				mPointA.y = _quad.mPointA.y;
				mPointB.x = _quad.mPointB.x;
				mPointB.y = _quad.mPointB.y;
				mPointC.x = _quad.mPointC.x;
				mPointC.y = _quad.mPointC.y;
				mPointD.x = _quad.mPointD.x;
				mPointD.y = _quad.mPointD.y;
			}

			@Override
			public String toString() {
				return "Quad:" + mLabel
						+ String.format(" {(%d,%d) (%d,%d) (%d,%d) (%d,%d)}", mPointA.x, mPointA.y, mPointB.x, mPointB.y, mPointC.x,
								mPointC.y, mPointD.x, mPointD.y);
			}

			public String getLabel() {
				return mLabel;
			}

			/**
			 * Scales every corner first and then shifts it. For example, with ratio 2 and offset
			 * (10,5), corner (3,4) becomes (16,13). Only integer ratios are possible.
			 */
			public void multiply(final int ratio, final int offsetX, final int offsetY) {
				mPointA.x *= ratio;
				mPointA.y *= ratio;
				mPointA.x += offsetX;
				mPointA.y += offsetY;
				mPointB.x *= ratio;
				mPointB.y *= ratio;
				mPointB.x += offsetX;
				mPointB.y += offsetY;
				mPointC.x *= ratio;
				mPointC.y *= ratio;
				mPointC.x += offsetX;
				mPointC.y += offsetY;
				mPointD.x *= ratio;
				mPointD.y *= ratio;
				mPointD.x += offsetX;
				mPointD.y += offsetY;
			}

			public void parseXMLAttr(XmlPullParser parser) {
				final int cntAttr = parser.getAttributeCount();
				for (int i = 0; i < cntAttr; ++i) {
					if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
						mLabel = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x1")) {
						mPointA.x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y1")) {
						mPointA.y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x2")) {
						mPointB.x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y2")) {
						mPointB.y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x3")) {
						mPointC.x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y3")) {
						mPointC.y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x4")) {
						mPointD.x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y4")) {
						mPointD.y = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
			}

			public String mLabel;
			/**
			 * Each instance allocates its own Points at construction, which is what lets the
			 * constructors and parseXMLAttr assign x and y in place.
			 */
			public Point mPointA = new Point(0, 0);
			public Point mPointB = new Point(0, 0);
			public Point mPointC = new Point(0, 0);
			public Point mPointD = new Point(0, 0);
		}

		/**
		 * One detected face: a box, identity and confidence values, single landmark coordinates,
		 * three angles with their coarse pose buckets, and point lists for facial contours.
		 */
		public static class FaceRect {
		    public final static int MAX_RACE = 5;
			FaceRect() {
				mLabel = "";
				init();
			}

			/**
			 * Scalar fields are copied, but the nine landmark lists are assigned by reference. A
			 * copied face therefore shares those List objects with its source, and adding points
			 * to one shows up in the other. Fields not listed here keep their declaration
			 * defaults.
			 */
			public FaceRect(FaceRect _face) {
				mLabel = _face.mLabel;
				mName = _face.mName;
				mNameConf = _face.mNameConf;
				mRect_left = _face.mRect_left;
				mRect_top = _face.mRect_top;
				mRect_right = _face.mRect_right;
				mRect_bottom = _face.mRect_bottom;
				mPid = _face.mPid;
				mTid = _face.mTid;
				mProb = _face.mProb;
				mGender = _face.mGender;
				mAgeMale = _face.mAgeMale;
				mAgeFemale = _face.mAgeFemale;
				mNose_x = _face.mNose_x;
				mNose_y = _face.mNose_y;
				mMouth_x = _face.mMouth_x;
				mMouth_y = _face.mMouth_y;
				mEyeLeft_x = _face.mEyeLeft_x;
				mEyeLeft_y = _face.mEyeLeft_y;
				mEyeRight_x = _face.mEyeRight_x;
				mEyeRight_y = _face.mEyeRight_y;
				mAngleRoll = _face.mAngleRoll;
				mAngleYaw = _face.mAngleYaw;
				mAnglePitch = _face.mAnglePitch;
				mPoseYaw = _face.mPoseYaw;
				mPoseRoll = _face.mPoseRoll;
				mPosePitch = _face.mPosePitch;

				mFaceKey = _face.mFaceKey;
				mContour = _face.mContour;
				mLeftBrow = _face.mLeftBrow;
				mRightBrow = _face.mRightBrow;
				mLeftEye = _face.mLeftEye;
				mRightEye = _face.mRightEye;
				mNose = _face.mNose;
				mUpperLip = _face.mUpperLip;
				mLowerLip = _face.mLowerLip;
			}

			public FaceRect(String _label, int _left, int _top, int _right, int _bottom) {
				mLabel = _label;
				mRect_left = _left;
				mRect_top = _top;
				mRect_right = _right;
				mRect_bottom = _bottom;
				init();
			}

			public FaceRect(String _label, int _left, int _top, int _right, int _bottom, int _pid, int _tid, float _prob,
					float _gender, float _age_male, float _age_female) {
				mLabel = _label;
				mRect_left = _left;
				mRect_top = _top;
				mRect_right = _right;
				mRect_bottom = _bottom;
				mPid = _pid;
				mTid = _tid;
				mProb = _prob;
				mGender = _gender;
				mAgeMale = _age_male;
				mAgeFemale = _age_female;
				init();
			}

			/**
			 * Gives every landmark list an empty instance, so parseXMLAttr can add points without
			 * null checks. The copy constructor does not call this.
			 */
			private void init() {
				mFaceKey = new ArrayList<Point>();
				mContour = new ArrayList<Point>();
				mLeftEye = new ArrayList<Point>();
				mRightEye = new ArrayList<Point>();
				mLeftBrow = new ArrayList<Point>();
				mRightBrow = new ArrayList<Point>();
				mNose = new ArrayList<Point>();
				mUpperLip = new ArrayList<Point>();
				mLowerLip = new ArrayList<Point>();
			}

			@Override
			public String toString() {
				return "Face: " + mLabel
						+ String.format("(%d,%d,%d,%d) (%d:%d) (%f,%f,%f,%f)", mRect_left, mRect_top, mRect_right, mRect_bottom, mPid,
								mTid, mProb, mGender, mAgeMale, mAgeFemale);
			}

			public String getLabel() {
				return mLabel;
			}

			/**
			 * Name matching is case-insensitive for the fixed attributes but uses case-sensitive
			 * contains for the landmark pairs. The fixed names are tested first, so "x_lefteye"
			 * sets the single eye coordinate and never reaches the "lefteye_x" list branch.
			 */
			private void parseXMLAttr(XmlPullParser parser) {
				final int cntAttr = parser.getAttributeCount();
				for (int i = 0; i < cntAttr; ++i) {
					if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
						mLabel = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
						mName = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("conf")) {
						mNameConf = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("left")) {
						mRect_left = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("top")) {
						mRect_top = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("right")) {
						mRect_right = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("bottom")) {
						mRect_bottom = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("pid")) {
						mPid = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("tid")) {
						mTid = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("prob")) {
						mProb = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("gender")) {
						mGender = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("age_male")) {
						mAgeMale = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("age_female")) {
						mAgeFemale = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x_lefteye")) {
						mEyeLeft_x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y_lefteye")) {
						mEyeLeft_y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x_righteye")) {
						mEyeRight_x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y_righteye")) {
						mEyeRight_y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x_mouth")) {
						mMouth_x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y_mouth")) {
						mMouth_y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("x_nose")) {
						mNose_x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("y_nose")) {
						mNose_y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("angle_roll")) {
						// Roll is bucketed with a dead zone of plus or minus 4. For example, -5
						// gives -1, 3 gives 0 and 5 gives 1.
						mAngleRoll = Integer.parseInt(parser.getAttributeValue(i));
						if (mAngleRoll < -4)
							mPoseRoll = -1;
						if (mAngleRoll >= -4 && mAngleRoll <= 4)
							mPoseRoll = 0;
						if (mAngleRoll > 4)
							mPoseRoll = 1;
					} else if (parser.getAttributeName(i).equalsIgnoreCase("angle_yaw")) {
						// Yaw uses a narrower zone: -2 or below gives -1, -1 to 1 gives 0, and 2
						// or above gives 1.
						mAngleYaw = Integer.parseInt(parser.getAttributeValue(i));
						if (mAngleYaw <= -2)
							mPoseYaw = -1;
						if (mAngleYaw > -2 && mAngleYaw < 2)
							mPoseYaw = 0;
						if (mAngleYaw >= 2)
							mPoseYaw = 1;
					}

					else if (parser.getAttributeName(i).equalsIgnoreCase("angle_pitch")) {
						// Pitch is not symmetric: any negative value gives -1, 0 to 10 gives 0,
						// and above 10 gives 1.
						mAnglePitch = Integer.parseInt(parser.getAttributeValue(i));
						if (mAnglePitch < 0)
							mPosePitch = -1;
						if (mAnglePitch >= 0 && mAnglePitch <= 10)
							mPosePitch = 0;
						if (mAnglePitch > 10)
							mPosePitch = 1;
					}

					else if (parser.getAttributeName(i).contains("facekey_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mFaceKey.add(p);
					} else if (parser.getAttributeName(i).contains("contour_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mContour.add(p);
					} else if (parser.getAttributeName(i).contains("leftbrow_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mLeftBrow.add(p);
					}

					else if (parser.getAttributeName(i).contains("rightbrow_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mRightBrow.add(p);
					}

					else if (parser.getAttributeName(i).contains("lefteye_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mLeftEye.add(p);
					}

					else if (parser.getAttributeName(i).contains("righteye_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mRightEye.add(p);
					}

					else if (parser.getAttributeName(i).contains("nose_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mNose.add(p);
					}

					else if (parser.getAttributeName(i).contains("upperlip_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mUpperLip.add(p);
					}

					else if (parser.getAttributeName(i).contains("lowerlip_x")) {
						Point p = new Point();
						p.x = Integer.parseInt(parser.getAttributeValue(i++));
						p.y = Integer.parseInt(parser.getAttributeValue(i));
						mLowerLip.add(p);
					}
				}
			}

			public String mLabel;
			public String mName;
			public float mNameConf;
			public int mRect_left = 0;
			public int mRect_top = 0;
			public int mRect_right = 0;
			public int mRect_bottom = 0;

			public int mNose_x = 0;
			public int mNose_y = 0;

			public int mMouth_x = 0;
			public int mMouth_y = 0;

			public int mEyeLeft_x = 0;
			public int mEyeLeft_y = 0;

			public int mEyeRight_x = 0;
			public int mEyeRight_y = 0;

			public int mAngleRoll = 0;
			public int mAngleYaw = 0;
			public int mAnglePitch = 0;
			/**
			 * Pose buckets hold -1, 0 or 1. They are set only while angle attributes are parsed or
			 * copied, so writing an angle field directly does not update its bucket.
			 */
			public int mPoseYaw = 0;
			public int mPoseRoll = 0;
			public int mPosePitch = 0;
			public long time = 0;
			public int mTid = -1;
			public int mPid = -1;
			public float mProb = -1;
			public float mGender = -1;
			public float mAgeMale = -1;
			public float mAgeFemale = -1;
			public float[] mRaceProb = null;
			public ArrayList<String> mRecoNameList;

			public ArrayList<Float> mRecoSimList;
			public float mSimilarity;
			/**
			 * Point lists filled in attribute order by parseXMLAttr, one Point per x/y attribute
			 * pair.
			 */
			public List<Point> mFaceKey;

			public List<Point> mContour;
			public List<Point> mLeftBrow;
			public List<Point> mRightBrow;
			public List<Point> mLeftEye;
			public List<Point> mRightEye;
			public List<Point> mNose;
			public List<Point> mUpperLip;
			public List<Point> mLowerLip;

			public Object mFaceData;
			public Object mRecoDataList;
		}

		/**
		 * Circular hot area with a label, a category and URLs for linked media. Local file paths
		 * for the media are built from the shared ImageStruct directory.
		 */
		public static class HotSpot {
			/**
			 * The center (-1,-1) and radius 0 mean no area, since testSpot cannot succeed with a
			 * zero radius. The category defaults to "other".
			 */
			HotSpot() {
				mRadius = 0;
				mCenter = new Point(-1, -1);
				mLabel = "";
				mCategory = "other";
				mUrl = "";
				mMap = "";
				mShop = "";
				mPhone = "";
				mImageUrl = "";
				mAudioUrl = "";
				mVideoUrl = "";
			}

			HotSpot(String _label, String _category, int _radius, int _cx, int _cy, String _url, String _map, String _shop,
					String _phone, String _imageUrl, String _audioUrl, String _videoUrl) {
				mLabel = _label;
				mCategory = _category;
				mRadius = _radius;
				mCenter = new Point(_cx, _cy);
				mUrl = _url;
				mMap = _map;
				mShop = _shop;
				mPhone = _phone;
				mImageUrl = _imageUrl;
				mAudioUrl = _audioUrl;
				mVideoUrl = _videoUrl;
			}

			/**
			 * The center is copied into a new Point so the two hot spots never share it.
			 */
			HotSpot(final HotSpot _spot) {
				mLabel = _spot.mLabel;
				mCategory = _spot.mCategory;
				mRadius = _spot.mRadius;
				mCenter = new Point(_spot.mCenter);
				mUrl = _spot.mUrl;
				mMap = _spot.mMap;
				mShop = _spot.mShop;
				mPhone = _spot.mPhone;
				mImageUrl = _spot.mImageUrl;
				mAudioUrl = _spot.mAudioUrl;
				mVideoUrl = _spot.mVideoUrl;
			}

			@Override
			public String toString() {
				return "HotSpot: " + mLabel + "(" + mCategory + ")" + String.format("(%d,%d: %d)", mCenter.x, mCenter.y, mRadius)
						+ ":" + mUrl;
			}

			/**
			 * Compares the squared distance against 2·r² (mRadius * 2 * mRadius). For example,
			 * with center (10,10) and radius 5 the threshold is 50: the point (14,15) gives
			 * 16+25=41 and hits, while (15,15) gives exactly 50 and misses, because the test is
			 * strict.
			 */
			public boolean testSpot(int x, int y) {
				return ((x - mCenter.x) * (x - mCenter.x) + (y - mCenter.y) * (y - mCenter.y)) < (mRadius * 2 * mRadius);
			}

			public String getLabel() {
				return mLabel;
			}

			public String getCategory() {
				return mCategory;
			}

			public String getUrl() {
				return mUrl;
			}

			/**
			 * Case-insensitive matching. The image, audio and video attributes fill the URL fields
			 * that the path helpers below use. Missing attributes keep the constructor defaults.
			 */
			public void parseXMLAttr(XmlPullParser parser) {
				final int cntAttr = parser.getAttributeCount();
				for (int i = 0; i < cntAttr; ++i) {
					if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
						mLabel = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("category")) {
						mCategory = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("radius")) {
						mRadius = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("cx")) {
						mCenter.x = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("cy")) {
						mCenter.y = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("url")) {
						mUrl = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("map")) {
						mMap = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("shop")) {
						mShop = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("phone")) {
						mPhone = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("image")) {
						mImageUrl = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("audio")) {
						mAudioUrl = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("video")) {
						mVideoUrl = parser.getAttributeValue(i);
					}
				}
			}

			public String getCacheDir() {
				return ImageStruct.getLocalDir();
			}

			public String getLocalPath(String url) {
				String fn = getCacheDir();

				if (url.lastIndexOf("/") > 0) {
					fn += url.substring(url.lastIndexOf("/"));
				} else {
					fn += url;
				}

				return fn;
			}

			/**
			 * ".png" is always appended to the derived name, so "b.jpg" maps to "<dir>/b.jpg.png".
			 * The audio and video paths get no suffix.
			 */
			public String getImagePath() {
				String fullPath = getLocalPath(mImageUrl);
				fullPath += ".png";
				return fullPath;
			}

			public String getAudioPath() {
				String fullPath = getLocalPath(mAudioUrl);
				return fullPath;
			}

			public String getVideoPath() {
				String fullPath = getLocalPath(mVideoUrl);
				return fullPath;
			}

			/**
			 * A missing file falls back to the shared default bitmap. An existing file that
			 * BitmapFactory cannot decode returns null, not the default, so callers have to handle
			 * null in both cases.
			 */
			public Bitmap getImageBitmap() {
				String fn = getImagePath();
				Bitmap bitmap;
				File fp = new File(fn);
				if (fp.exists()) {
					LogManager.d("XCameraSurface", "getImageBitmap: " + fn);
					bitmap = BitmapFactory.decodeFile(fn);
					if (bitmap == null) {
						LogManager.e("XCameraSurface", "Unable to decode to bitmap: " + fn);
					}
				} else {
					LogManager.d("XCameraSurface", "getImageBitmap: getDefaultBitmap");
					bitmap = ImageStruct.getDefaultBitmap();
				}

				return bitmap;
			}

			public String mLabel;
			public String mCategory;
			public int mRadius;
			public String mUrl;
			public String mMap;
			public String mShop;
			public String mPhone;
			public String mImageUrl;
			public String mAudioUrl;
			public String mVideoUrl;
			public Point mCenter;
		}

		/**
		 * One detected hand: a box, type and probability, motion and pointer values, and a derived
		 * center and radius that calcCenter keeps in sync with the box.
		 */
		public static class HandRect {
			/**
			 * calcCenter is not run here, so the center and radius stay 0 until parseXMLAttr fills
			 * the box.
			 */
			HandRect() {
				mLabel = "";
			}

			/**
			 * mType stays -1 in this constructor, so calcCenter applies no type-specific shrink to
			 * the radius.
			 */
			HandRect(String _label, int _left, int _top, int _right, int _bottom, float liveness, float stable) {
				mLabel = _label;
				mRect_left = _left;
				mRect_top = _top;
				mRect_right = _right;
				mRect_bottom = _bottom;
				
				mLiveness = liveness;
				mStable = stable;

				calcCenter();
			}

			HandRect(String _label, int _left, int _top, int _right, int _bottom, int _type, float _prob, float liveness, float stable) {
				mLabel = _label;
				mRect_left = _left;
				mRect_top = _top;
				mRect_right = _right;
				mRect_bottom = _bottom;
				mType = _type;
				mProb = _prob;
				mLiveness = liveness;
				mStable = stable;

				calcCenter();
			}

			/**
			 * Copies the stored fields and recomputes the center and radius from the copied box
			 * instead of copying them. mAngle is not copied and starts at 0.
			 */
			public HandRect(HandRect _hand) {
				mLabel = _hand.mLabel;
				mRect_left = _hand.mRect_left;
				mRect_top = _hand.mRect_top;
				mRect_right = _hand.mRect_right;
				mRect_bottom = _hand.mRect_bottom;
				mType = _hand.mType;
				mProb = _hand.mProb;
				mMouseAbsX = _hand.mMouseAbsX;
				mMouseAbsY = _hand.mMouseAbsY;
				mMouseEvent = _hand.mMouseEvent;
				mVelx = _hand.mVelx;
				mVely = _hand.mVely;
				mVellogr = _hand.mVellogr;
				mLiveness = _hand.mLiveness;
				mStable = _hand.mStable;

				calcCenter();
			}

			@Override
			public String toString() {
				return "Hand: " + mLabel
						+ String.format("(%d,%d,%d,%d) (%d:%f)", mRect_left, mRect_top, mRect_right, mRect_bottom, mType, mProb);
			}

			public String getLabel() {
				return mLabel;
			}

			/**
			 * Matches attribute names case-insensitively. Because calcCenter runs after the whole
			 * attribute loop, the derived center uses the final box and type whatever the
			 * attribute order.
			 */
			private void parseXMLAttr(XmlPullParser parser) {
				final int cntAttr = parser.getAttributeCount();
				for (int i = 0; i < cntAttr; ++i) {
					if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
						mLabel = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equalsIgnoreCase("left")) {
						mRect_left = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("top")) {
						mRect_top = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("right")) {
						mRect_right = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("bottom")) {
						mRect_bottom = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("type")) {
						mType = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("prob")) {
						mProb = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("velx")) {
						mVelx = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("vely")) {
						mVely = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("vellogr")) {
						mVellogr = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("mouse_abs_x")) {
						mMouseAbsX = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("mouse_abs_y")) {
						mMouseAbsY = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("mouse_event")) {
						mMouseEvent = Integer.parseInt(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("liveness")) {
						mLiveness = Float.parseFloat(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equalsIgnoreCase("stable")) {
						mStable = Float.parseFloat(parser.getAttributeValue(i));
					}
				}

				// Calculate the center point
				calcCenter();
			}

			/**
			 * Integer midpoints and a radius of half the shorter side. For example, left 10, right
			 * 50, top 20, bottom 80 gives width 40 and height 60, center (30,50) and radius 20.
			 * Type 1 shrinks the radius to 18. Code that edits the box fields directly has to call
			 * this again.
			 */
			public void calcCenter() {
				final int handWidth = mRect_right - mRect_left;
				final int handHeight = mRect_bottom - mRect_top;

				mCX = (mRect_left + mRect_right) / 2;
				mCY = (mRect_top + mRect_bottom) / 2;
				mRadius = Math.min(handWidth, handHeight) / 2;
				switch (mType) {
				case 1: {
					mRadius *= 0.9f;
					break;
				}
				}
			}

			public String mLabel;
			public int mRect_left = 0;
			public int mRect_top = 0;
			public int mRect_right = 0;
			public int mRect_bottom = 0;
			/**
			 * Derived by calcCenter only and never parsed from attributes.
			 */
			public float mCX = 0, mCY = 0, mRadius = 0;

			public int mType = -1;
			public float mProb = -1;
			public float mVelx = 0, mVely = 0, mVellogr = 0;

			/**
			 * The pointer position defaults to 0.5 on both axes when no mouse_abs attributes are
			 * present.
			 */
			public float mMouseAbsX = 0.5f;
			public float mMouseAbsY = 0.5f;
			public int mMouseEvent = 0;

			public double mAngle = 0;
			public float mLiveness = -1;
			public float mStable = 0;
		}
		
        /**
         * One detected head box with probability, type and liveness. Unlike HandRect it keeps no
         * derived center.
         */
        public static class HeadRect {
            /**
             * The box and type stay at their field defaults of 0, and prob and liveness stay at
             * -1, until parseXMLAttr runs.
             */
            HeadRect() {
                mLabel = "";
            }

            public HeadRect(String _label, int _left, int _top, int _right, int _bottom, float prob, int type, float liveness, float stable) {
                mLabel = _label;
                mRect_left = _left;
                mRect_top = _top;
                mRect_right = _right;
                mRect_bottom = _bottom;
                
                mProb = prob;
                mType = type;
                mLiveness = liveness;
                mStable = stable;
            }

            public HeadRect(HeadRect _head) {
                mLabel = _head.mLabel;
                mRect_left = _head.mRect_left;
                mRect_top = _head.mRect_top;
                mRect_right = _head.mRect_right;
                mRect_bottom = _head.mRect_bottom;
                
                mProb = _head.mProb;
                mType = _head.mType;
                mLiveness = _head.mLiveness;
                mStable = _head.mStable;
            }

            @Override
            public String toString() {
                return "Head: " + mLabel + String.format("(%d,%d,%d,%d)(prob:%f)(type:%d)", mRect_left, mRect_top, mRect_right, mRect_bottom, mProb, mType);
            }

            public String getLabel() {
                return mLabel;
            }

            /**
             * Same matching rules as the other parsers: case-insensitive names, unknown attributes
             * ignored, a later duplicate wins.
             */
            private void parseXMLAttr(XmlPullParser parser) {
                final int cntAttr = parser.getAttributeCount();
                for (int i = 0; i < cntAttr; ++i) {
                    if (parser.getAttributeName(i).equalsIgnoreCase("label")) {
                        mLabel = parser.getAttributeValue(i);
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("left")) {
                        mRect_left = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("top")) {
                        mRect_top = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("right")) {
                        mRect_right = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("bottom")) {
                        mRect_bottom = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("prob")) {
                        mProb = Float.parseFloat(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("type")) {
                        mType = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("liveness")) {
                        mLiveness = Float.parseFloat(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).equalsIgnoreCase("stable")) {
                        mStable = Float.parseFloat(parser.getAttributeValue(i));
                    }
                }
            }

            public String mLabel;
            public int mRect_left = 0;
            public int mRect_top = 0;
            public int mRect_right = 0;
            public int mRect_bottom = 0;
            public float mProb = -1;
            public int mType = 0;

            public float mLiveness = -1;
            public float mStable = 0;
        }

		/**
		 * All lists are null until a container tag, deepCopy or combine creates them. Readers must
		 * therefore check for null as well as for empty.
		 */
		public ArrayList<Rectangle> mListRect;
		public ArrayList<Quadangle> mListQuad;
		/**
		 * Flat array of alternating x and y values, so point k sits at index 2k and 2k+1, and the
		 * length is always even.
		 */
		public int[] mListPoint;
		public ArrayList<FaceRect> mListFace;
		public ArrayList<HotSpot> mListHotSpot;
		public ArrayList<HandRect> mListHand;
        public ArrayList<HeadRect> mListHead;
	}
}
