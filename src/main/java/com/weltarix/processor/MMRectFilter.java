/*
 * Removes overlapping face boxes from a list in place. Each box is taken in turn from a queue
 * snapshot and compared against the live list. The first overlapping partner decides which of the
 * two is dropped, and a partner removed that way also leaves the queue, so it is never processed.
 * Two boxes overlap when their intersection covers at least half the area of either one.
 */
package com.weltarix.processor;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class MMRectFilter {

  public static void filterIntersect(List<NativeFaceDetector.MMRect> faceRects, int filterIndex) {
    Queue<NativeFaceDetector.MMRect> tmpQueue = new LinkedList<NativeFaceDetector.MMRect>();
    tmpQueue.addAll(faceRects);
    // Ends once every queued box is processed; each removal breaks out of the index loop so it
    // never walks a list that has just shrunk.
    while (tmpQueue.size() > 0) {
      NativeFaceDetector.MMRect copy = tmpQueue.poll();
      for (int i = 0; i < faceRects.size(); i++) {
        NativeFaceDetector.MMRect head = faceRects.get(i);
        // Identity comparison, so a box is never tested against itself.
        if (copy != head) {
          int ret_ = WhichOneToRemoved(copy, head, filterIndex);
          if (ret_ == -1) {// remove copy from faceRects
            faceRects.remove(copy);
            break;
          } else if (ret_ == 1) {// remove head
            tmpQueue.remove(head);
            faceRects.remove(head);
            break;
          }
        }
      }
    }
  }

  public static void filterIntersect(List<NativeFaceDetector.MMRect> faceRects) {
    Queue<NativeFaceDetector.MMRect> tmpQueue = new LinkedList<NativeFaceDetector.MMRect>();
    tmpQueue.addAll(faceRects);
    while (tmpQueue.size() > 0) {
      NativeFaceDetector.MMRect copy = tmpQueue.poll();
      for (int i = 0; i < faceRects.size(); i++) {
        NativeFaceDetector.MMRect head = faceRects.get(i);
        if (copy != head) {
          int ret_ = WhichOneToRemoved(copy, head);
          if (ret_ == -1) {// remove copy from faceRects
            faceRects.remove(copy);
            break;
          } else if (ret_ == 1) {// remove head
            tmpQueue.remove(head);
            faceRects.remove(head);
            break;
          }
        }
      }
    }
  }

  /**
   * Returns 0 to keep both, 1 to drop head and -1 to drop copy. Example: copy (0,0,100,100) and
   * head (50,0,150,100) each have area 10000 and intersection 5000, which reaches half, so they
   * overlap. Their widths are both 100, so -1 drops copy. When exactly one box has filterIndex,
   * that box is kept whatever the widths.
   */
  private static int WhichOneToRemoved(NativeFaceDetector.MMRect copy, NativeFaceDetector.MMRect head,
      int filterIndex) {
    // find overlapping area s
    int y2Top = Math.max(copy.top, head.top);
    int y2Bottom = Math.min(copy.bottom, head.bottom);
    int x2Left = Math.max(copy.left, head.left);
    int x2Right = Math.min(copy.right, head.right);
    // Boxes that only touch at an edge give a zero-size intersection and count as not overlapping.
    if (y2Top >= y2Bottom || x2Left >= x2Right) {
      return 0;
    }
    int s = (y2Bottom - y2Top) * (x2Right - x2Left);

    // Halving truncates, e.g. an area of 99 gives 49.
    int copyAreaHalf = getArea(copy) / 2;
    int headAreaHalf = getArea(head) / 2;

    if (s >= copyAreaHalf || s >= headAreaHalf) {
      int copyWidth = copy.right - copy.left;
      int headWidth = head.right - head.left;
      if (copy.model_index == filterIndex && head.model_index != filterIndex) {
        Log.d("MMRectFilter", "filter MMRect index:" + filterIndex);
        return 1;
      }
      if (copy.model_index != filterIndex && head.model_index == filterIndex) {
        Log.d("MMRectFilter", "filter MMRect index:" + filterIndex);
        return -1;
      }
      Log.i("MMRectFilter", "filter MMRect (" + copyWidth + ", " + headWidth + ")");
      // Only a strictly wider copy survives; equal widths drop copy.
      if (copyWidth > headWidth) {
        return 1;
      }
      return -1;
    }
    return 0;
  }

  /**
   * Same overlap test as the overload above, decided by width alone with no model-index
   * preference.
   */
  private static int WhichOneToRemoved(NativeFaceDetector.MMRect copy, NativeFaceDetector.MMRect head) {
    // find overlapping area s
    int y2Top = Math.max(copy.top, head.top);
    int y2Bottom = Math.min(copy.bottom, head.bottom);
    int x2Left = Math.max(copy.left, head.left);
    int x2Right = Math.min(copy.right, head.right);
    if (y2Top >= y2Bottom || x2Left >= x2Right) {
      return 0;
    }
    int s = (y2Bottom - y2Top) * (x2Right - x2Left);

    int copyAreaHalf = getArea(copy) / 2;
    int headAreaHalf = getArea(head) / 2;

    if (s >= copyAreaHalf || s >= headAreaHalf) {
      int copyWidth = copy.right - copy.left;
      int headWidth = head.right - head.left;
      Log.i("MMRectFilter", "filter MMRect (" + copyWidth + ", " + headWidth + ")");
      if (copyWidth > headWidth) {
        return 1;
      }
      return -1;
    }
    return 0;
  }

  private static int getArea(NativeFaceDetector.MMRect rect) {
    int rect1_width = rect.right - rect.left;
    int rect1_height = rect.bottom - rect.top;
    return rect1_width * rect1_height;
  }
}
