/*
 * Wraps a native face detector behind a lazily created single instance. MMInit resolves three
 * model files under a base directory, opens a native handle and records which model index counts
 * as frontal; MMFinalize releases that handle. Each detect call converts the frame into a reused
 * 8-bit gray buffer, runs native detection and drops overlapping boxes through MMRectFilter. It
 * then keeps all boxes or picks one by ROI, image centre or width. The alive variants pass the
 * chosen box and the current time to ActionHeadDetector and OR the result into a sticky flag,
 * which stays set until reset clears it along with the last tracked face.
 */
package com.weltarix.processor;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.weltarix.data.DataWrapper;
import com.weltarix.utils.FileTool;

import java.util.ArrayList;
import java.util.List;

class MMFaceDetector {

  /**
   * Created on the first getInstance call, with no locking around the null check.
   */
  private static MMFaceDetector sInstance;

  private static final String TAG = MMFaceDetector.class.toString();

  private boolean mIsInitSuccess = false;

  private boolean mAlive = false;

  /**
   * A value of -1 means no native detector is open; the config methods and MMFinalize only call
   * native code when this is >= 0.
   */
  private int mHandle = -1;

  private ActionHeadDetector mActionHeadDetector;

  private ImageBuffer mFaceImageBuffer;
  /**
   * Model index whose detections are reported as frontal; setupModelIndex sets it after a
   * successful init.
   */
  private int mFrontModelIndex = 0;

  /**
   * Box tracked on the previous faceAliveDetect frame, used by validateMultipleFaces as an anchor;
   * null means any multi-face frame is accepted.
   */
  private NativeFaceDetector.MMRect mLastFaceRect;

  private MMFaceDetector() {
    mFaceImageBuffer = new ImageBuffer();
    mActionHeadDetector = new ActionHeadDetector();
  }

  public static MMFaceDetector getInstance() {
    if (sInstance == null) {
      sInstance = new MMFaceDetector();
    }
    return sInstance;
  }

  public void copyAssetsFiles(Context context, String assetsDir) {
    FileTool.copyAssetFiles(context, assetsDir);
  }

  public boolean isInitSuccess() {
    return mIsInitSuccess;
  }

  /**
   * Returns true only when the native call yields error code 0; any other code is logged and
   * reported as false.
   */
  public boolean LicenseServerConfig(String ip, int port) {
    int errorCode = NativeFaceDetector.LicenseServerConfig(ip, port);
    if (errorCode != 0) {
      Log.e(TAG, "LicenseServerConfig error code:" + String.valueOf(errorCode));
      return false;
    }
    return true;
  }

  /**
   * The one threshold is repeated three times, once per model loaded in MMInit; the call is
   * silently skipped while no handle is open.
   */
  public void MMConfig(float threshold_fd, int minFaceWidth, int maxFaceWidth) {
    if (mHandle >= 0) {
      NativeFaceDetector.MMConfig(mHandle, new float[] { threshold_fd, threshold_fd, threshold_fd },
          minFaceWidth, maxFaceWidth);
    }
  }

  /**
   * Only the first three entries are read, so a shorter array throws
   * ArrayIndexOutOfBoundsException even before the handle check matters.
   */
  public void MMConfig(float[] threshold_fds, int minFaceWidth, int maxFaceWidth) {
    if (mHandle >= 0) {
      NativeFaceDetector.MMConfig(mHandle,
          new float[] { threshold_fds[0], threshold_fds[1], threshold_fds[2] }, minFaceWidth,
          maxFaceWidth);
    }
  }

  public boolean MMAliveDetectEnabled() {
    return NativeFaceDetector.MMAliveDetectEnabled() != 0;
  }

  /**
   * Model paths are built as assertDir plus "/assets/..." and passed through
   * FileTool.TestFileExist; a null or blank result is only logged, so init still goes ahead and
   * its outcome depends on the native MMInit.
   */
  public boolean MMInit(Context context, String assertDir) {

    String licenseModelDir = assertDir + "/assets/";
    String frontModel = assertDir + "/assets/detection_face/model_fdetect.dat";
    String leftModel = assertDir + "/assets/detection_face/model_fdetect_l.dat";
    String rightModel = assertDir + "/assets/detection_face/model_fdetect_r.dat";

    frontModel = FileTool.TestFileExist(frontModel);
    leftModel = FileTool.TestFileExist(leftModel);
    rightModel = FileTool.TestFileExist(rightModel);
    logEmpty(frontModel);
    logEmpty(leftModel);
    logEmpty(rightModel);
    // Re-initialising first releases the handle already open, so the old native detector is not
    // left behind.
    if (mHandle >= 0) {
      MMFinalize();
    }
    // Passed to the native init; its contents are not read afterwards in this class.
    byte[] co = new byte[128];
    // Indices 0, 1 and 2 pair with the front, left and right paths, and the same triple goes to
    // setupModelIndex, so isFrontal tests model_index == 0.
    mHandle = NativeFaceDetector.MMInit(co, new String[] { frontModel, leftModel, rightModel },
        new int[] { 0, 1, 2 }, licenseModelDir, context);
    Log.d(TAG, "Init handle:" + String.valueOf(mHandle));
    if (mHandle < 0) {
      mIsInitSuccess = false;
    } else {
      this.setupModelIndex(0, 1, 2);
      mIsInitSuccess = true;
    }
    return mIsInitSuccess;
  }

  private void setupModelIndex(int frontModelIdx, int leftModelIdx, int rightModelIdx) {
    mFrontModelIndex = frontModelIdx;
    mActionHeadDetector.setModelIndexs(frontModelIdx, leftModelIdx, rightModelIdx);
  }

  private void logEmpty(String file_name) {
    if (file_name == null || file_name.trim().length() == 0) {
      Log.d(TAG, "isEmtpy");
    }
  }

  /**
   * Synchronized, unlike the detect methods; the handle is reset to -1 even when it was already
   * negative.
   */
  public synchronized void MMFinalize() {
    if (mHandle >= 0) {
      NativeFaceDetector.MMFinalize(mHandle);
      mFaceImageBuffer.clear();
    }
    mHandle = -1;
  }

  /**
   * Clears only tracking and liveness state; the native handle stays open.
   */
  public void reset() {
    mLastFaceRect = null;
    mAlive = false;
    mActionHeadDetector.reset();
  }

  /**
   * The ROI is set natively for this one call and cleared right after, so later faceDetect calls
   * scan the whole frame. Only the widest box lying fully inside roi is returned, so the list
   * holds zero or one face.
   */
  public List<DataWrapper.MFaceRect> faceMaxDetectROI(ImageHolder holder, Rect roi) {
    byte[] source = mFaceImageBuffer.getGray8(holder);
    ImageHolder.convertToGray8(holder, source);
    int imgHeight = holder.getHeight();
    int imgWidth16 = holder.getWidth16();

    NativeFaceDetector.MMSetROI(mHandle, roi.left, roi.top, roi.right, roi.bottom);
    NativeFaceDetector.MMRect[] rects = NativeFaceDetector.MMDetectGray(mHandle, source, imgWidth16,
        imgHeight);
    NativeFaceDetector.MMClearROI(mHandle);

    List<DataWrapper.MFaceRect> listFaces = new ArrayList<DataWrapper.MFaceRect>();
    // This overload drops the narrower of overlapping boxes, with no model-index preference.
    rects = getFilteredRects(rects);
    NativeFaceDetector.MMRect maxRect = getMaxRectByInterest(rects, roi);
    if (maxRect != null) {
      DataWrapper.MFaceRect face = DataWrapper.createMFaceRect(isFrontal(maxRect), maxRect.left,
          maxRect.top, maxRect.right, maxRect.bottom);
      listFaces.add(face);
    }
    return listFaces;
  }

  /**
   * Returns every box left after overlap filtering; no liveness state is touched.
   */
  public List<DataWrapper.MFaceRect> faceDetect(ImageHolder holder) {
    byte[] source = mFaceImageBuffer.getGray8(holder);
    ImageHolder.convertToGray8(holder, source);
    int imgHeight = holder.getHeight();
    int imgWidth16 = holder.getWidth16();

    NativeFaceDetector.MMRect[] rects = NativeFaceDetector.MMDetectGray(mHandle, source, imgWidth16,
        imgHeight);
    List<DataWrapper.MFaceRect> listFaces = new ArrayList<DataWrapper.MFaceRect>();
    rects = getFilteredRects(rects);
    if (rects != null) {
      for (int i = 0; i < rects.length; i++) {
        NativeFaceDetector.MMRect rect = rects[i];
        DataWrapper.MFaceRect face = DataWrapper.createMFaceRect(isFrontal(rect), rect.left,
            rect.top, rect.right, rect.bottom);
        listFaces.add(face);
      }
    }
    return listFaces;
  }

  private boolean isFrontal(NativeFaceDetector.MMRect rect) {
    return rect.model_index == mFrontModelIndex;
  }

  /**
   * Unlike faceMaxDetectROI, no ROI is sent to native code; containment is checked in Java.
   * Filtering with index 0 keeps the box from model 0 when it overlaps a box from another model.
   */
  public List<DataWrapper.MFaceRect> faceAliveDetectROI(ImageHolder holder, Rect roi) {
    byte[] source = mFaceImageBuffer.getGray8(holder);
    ImageHolder.convertToGray8(holder, source);
    int imgHeight = holder.getHeight();
    int imgWidth16 = holder.getWidth16();
    NativeFaceDetector.MMRect[] rects = NativeFaceDetector.MMAliveDetectGrayWithoutMerge(mHandle,
        source, imgWidth16, imgHeight);
    rects = getFilteredRects(rects, 0);
    NativeFaceDetector.MMRect maxRect = getMaxRectByInterest(rects, roi);
    List<DataWrapper.MFaceRect> listFaces;
    if (maxRect != null) {
      // Because of |=, one passing frame keeps mAlive true until reset.
      mAlive |= mActionHeadDetector.checkAlive(maxRect, System.currentTimeMillis());
      DataWrapper.MFaceRect face = DataWrapper.createMFaceRect(isFrontal(maxRect), maxRect.left,
          maxRect.top, maxRect.right, maxRect.bottom);
      listFaces = new ArrayList<DataWrapper.MFaceRect>();
      listFaces.add(face);
    } else {
      listFaces = new ArrayList<DataWrapper.MFaceRect>();
    }
    return listFaces;
  }

  /**
   * Rect.contains(l, t, r, b) accepts a box only if it lies entirely inside roi. The strict <
   * keeps the earlier box on a tie, e.g. two boxes both 80 wide leave the first.
   */
  private NativeFaceDetector.MMRect getMaxRectByInterest(NativeFaceDetector.MMRect[] rects,
      Rect roi) {
    if (rects == null) {
      return null;
    }
    NativeFaceDetector.MMRect maxRect = null;
    for (NativeFaceDetector.MMRect rect : rects) {
      if (roi.contains(rect.left, rect.top, rect.right, rect.bottom)) {
        if (maxRect == null || getWidth(maxRect) < getWidth(rect)) {
          maxRect = rect;
        }
      }
    }
    return maxRect;
  }

  /**
   * The target point is the image centre, e.g. (320, 240) for a 640x480 frame.
   */
  public List<DataWrapper.MFaceRect> faceAliveDetectCenter(ImageHolder holder) {
    byte[] source = mFaceImageBuffer.getGray8(holder);
    ImageHolder.convertToGray8(holder, source);
    int imgHeight = holder.getHeight();
    int imgWidth16 = holder.getWidth16();
    NativeFaceDetector.MMRect[] rects = NativeFaceDetector.MMAliveDetectGrayWithoutMerge(mHandle,
        source, imgWidth16, imgHeight);
    rects = getFilteredRects(rects, 0);
    int centerX = holder.getWidth() / 2;
    int centerY = holder.getHeight() / 2;
    NativeFaceDetector.MMRect maxRect = getRectByPosition(rects, centerX, centerY);
    List<DataWrapper.MFaceRect> listFaces;
    if (maxRect != null) {
      mAlive |= mActionHeadDetector.checkAlive(maxRect, System.currentTimeMillis());
      DataWrapper.MFaceRect face = DataWrapper.createMFaceRect(isFrontal(maxRect), maxRect.left,
          maxRect.top, maxRect.right, maxRect.bottom);
      listFaces = new ArrayList<DataWrapper.MFaceRect>();
      listFaces.add(face);
    } else {
      listFaces = new ArrayList<DataWrapper.MFaceRect>();
    }
    return listFaces;
  }

  /**
   * When several boxes contain the point, the last one in the array is returned, not the largest.
   */
  private NativeFaceDetector.MMRect getRectByPosition(NativeFaceDetector.MMRect[] rects, int x,
      int y) {
    if (rects == null || rects.length == 0) {
      return null;
    }
    NativeFaceDetector.MMRect maxRect = null;
    for (int i = 0; i < rects.length; i++) {
      if (containIn(rects[i], x, y)) {
        maxRect = rects[i];
      }
    }
    return maxRect;
  }

  /**
   * Edges are inclusive, so a point on a border counts as inside.
   */
  private boolean containIn(NativeFaceDetector.MMRect rect, int x, int y) {
    return rect.left <= x && rect.right >= x && rect.top <= y && rect.bottom >= y;
  }

  /**
   * All filtered boxes are returned, but only one feeds liveness. A lone box is tracked directly.
   * With several boxes, the widest is used only if validateMultipleFaces accepts it.
   */
  public List<DataWrapper.MFaceRect> faceAliveDetect(ImageHolder holder) {
    byte[] source = mFaceImageBuffer.getGray8(holder);
    ImageHolder.convertToGray8(holder, source);
    int imgHeight = holder.getHeight();
    int imgWidth16 = holder.getWidth16();
    NativeFaceDetector.MMRect[] rects = NativeFaceDetector.MMAliveDetectGrayWithoutMerge(mHandle,
        source, imgWidth16, imgHeight);
    List<DataWrapper.MFaceRect> listFaces = new ArrayList<DataWrapper.MFaceRect>();
    rects = getFilteredRects(rects, 0);
    if (rects != null) {
      for (int i = 0; i < rects.length; i++) {
        NativeFaceDetector.MMRect rect = rects[i];
        DataWrapper.MFaceRect face = DataWrapper.createMFaceRect(isFrontal(rect), rect.left,
            rect.top, rect.right, rect.bottom);
        listFaces.add(face);
      }
    }
    // A non-null empty array falls through every branch and leaves mLastFaceRect unchanged.
    if (rects == null) {
      // pass
    } else if (rects.length == 1) {
      NativeFaceDetector.MMRect rect = rects[0];
      mAlive |= mActionHeadDetector.checkAlive(rect, System.currentTimeMillis());
      mLastFaceRect = rect;
    } else if (rects.length > 1) {
      if (validateMultipleFaces(rects)) {
        NativeFaceDetector.MMRect rect = getMaxWidthRect(rects);
        mAlive |= mActionHeadDetector.checkAlive(rect, System.currentTimeMillis());
        mLastFaceRect = rect;
      } else {
        // Dropping the anchor means the next multi-face frame is accepted unconditionally.
        mLastFaceRect = null;
      }
    }
    return listFaces;
  }

  /**
   * The widest box must lie within 80% of its own width of the previous face. Example: width 100
   * gives allowDistance 80, so a centre 60 px from the last face passes and one 90 px away fails.
   */
  private boolean validateMultipleFaces(NativeFaceDetector.MMRect[] rects) {
    if (mLastFaceRect == null) {
      return true;
    }
    NativeFaceDetector.MMRect maxRect = getMaxWidthRect(rects);
    int allowDistance = (int) (getWidth(maxRect) * 0.80f);
    int dist = getDistance(mLastFaceRect, maxRect);
    if (dist <= allowDistance) {
      return true;
    }
    return false;
  }

  /**
   * The caller must pass a non-empty array; ties keep the earliest box.
   */
  private NativeFaceDetector.MMRect getMaxWidthRect(NativeFaceDetector.MMRect[] rects) {
    NativeFaceDetector.MMRect curMax = rects[0];
    int curWidth = getWidth(curMax);
    for (int i = 1; i < rects.length; i++) {
      NativeFaceDetector.MMRect maxRect = rects[i];
      int width = getWidth(maxRect);
      if (curWidth < width) {
        curWidth = width;
        curMax = maxRect;
      }
    }
    return curMax;
  }

  private int getWidth(NativeFaceDetector.MMRect rect) {
    return rect.right - rect.left;
  }

  /**
   * Euclidean distance between box centres, truncated to int.
   */
  private int getDistance(NativeFaceDetector.MMRect rect1, NativeFaceDetector.MMRect rect2) {
    int x = centerX(rect1) - centerX(rect2);
    int y = centerY(rect1) - centerY(rect2);
    return (int) Math.sqrt(x * x + y * y);
  }

  private int centerX(NativeFaceDetector.MMRect rect) {
    return (rect.right + rect.left) / 2;
  }

  private int centerY(NativeFaceDetector.MMRect rect) {
    return (rect.top + rect.bottom) / 2;
  }

  /**
   * Copies into a mutable list because filterIntersect removes entries in place; idx is the model
   * index kept when overlapping boxes come from different models.
   */
  private NativeFaceDetector.MMRect[] getFilteredRects(NativeFaceDetector.MMRect[] rects,
      int idx) {
    if (rects == null) {
      return null;
    }
    ArrayList<NativeFaceDetector.MMRect> listMMRects = new ArrayList<NativeFaceDetector.MMRect>();
    for (int i = 0; i < rects.length; i++) {
      listMMRects.add(rects[i]);
    }
    MMRectFilter.filterIntersect(listMMRects, idx);
    NativeFaceDetector.MMRect[] retRects = new NativeFaceDetector.MMRect[listMMRects.size()];
    for (int i = 0; i < retRects.length; i++) {
      retRects[i] = listMMRects.get(i);
    }
    return retRects;
  }

  private NativeFaceDetector.MMRect[] getFilteredRects(NativeFaceDetector.MMRect[] rects) {
    if (rects == null) {
      return null;
    }
    ArrayList<NativeFaceDetector.MMRect> listMMRects = new ArrayList<NativeFaceDetector.MMRect>();
    for (int i = 0; i < rects.length; i++) {
      listMMRects.add(rects[i]);
    }
    MMRectFilter.filterIntersect(listMMRects);
    NativeFaceDetector.MMRect[] retRects = new NativeFaceDetector.MMRect[listMMRects.size()];
    for (int i = 0; i < retRects.length; i++) {
      retRects[i] = listMMRects.get(i);
    }
    return retRects;
  }

  public boolean isAlive() {
    return mAlive;
  }
}
