/*
 * Holds an image's rotation and crop state: a source size fixed at construction, quarter turns
 * from 0 to 3, and a crop rectangle in rotated-image pixels that setBounds keeps inside width() ×
 * height() with each side at least MIN_SIDE. rotate remaps the rectangle so it covers the same
 * content after turning, and snapshot copies the state into an immutable Snapshot.
 */
package se.pelridex.app;

final class NativeOcrEdit {
  /**
   * Smallest allowed crop side in pixels, also used by the crop view's clamps.
   */
  static final int MIN_SIDE = 16;

  final int sourceWidth;
  final int sourceHeight;
  private int turns;
  private int left;
  private int top;
  private int right;
  private int bottom;

  NativeOcrEdit(int width, int height) {
    // Rejects dimensions that NativeOcrContainer.validDimensions refuses, then starts unrotated
    // with a full-image crop.
    if (!NativeOcrContainer.validDimensions(width, height)) {
      throw new IllegalArgumentException("Invalid source image dimensions");
    }
    sourceWidth = width;
    sourceHeight = height;
    reset();
  }

  int width() {
    return turns % 2 == 0 ? sourceWidth : sourceHeight;
  }

  int height() {
    return turns % 2 == 0 ? sourceHeight : sourceWidth;
  }

  int turns() {
    return turns;
  }

  int[] bounds() {
    // Returns a fresh array, so callers that change it, as onKeyDown does, leave the fields
    // untouched.
    return new int[]{left, top, right, bottom};
  }

  boolean full() {
    return left == 0 && top == 0
        && right == width() && bottom == height();
  }

  void setBounds(int newLeft, int newTop, int newRight, int newBottom) {
    if (newLeft < 0 || newTop < 0
        || newRight > width() || newBottom > height()
        || (long) newRight - newLeft < MIN_SIDE
        || (long) newBottom - newTop < MIN_SIDE) {
      throw new IllegalArgumentException(
          "Markeringen måste vara minst 16 × 16 pixlar och ligga i bilden.");
    }
    left = newLeft;
    top = newTop;
    right = newRight;
    bottom = newBottom;
  }

  void reset() {
    turns = 0;
    left = 0;
    top = 0;
    right = sourceWidth;
    bottom = sourceHeight;
  }

  void rotate(int quarterTurns) {
    if (quarterTurns != 1 && quarterTurns != -1) {
      throw new IllegalArgumentException("Quarter turn required");
    }
    int previousWidth = width();
    int previousHeight = height();
    int oldLeft = left;
    int oldTop = top;
    int oldRight = right;
    int oldBottom = bottom;
    // Adding 4 keeps the remainder non-negative: turns 0 and -1 gives 3.
    turns = (turns + quarterTurns + 4) % 4;
    // Map the selection into the rotated coordinate system.
    if (quarterTurns == 1) {
      // Clockwise example: 100×50 with crop (10, 5, 40, 25) gives (50-25, 10, 50-5, 40) = (25, 10,
      // 45, 40) in the new 50×100 image.
      setBounds(previousHeight - oldBottom, oldLeft,
          previousHeight - oldTop, oldRight);
    } else {
      setBounds(oldTop, previousWidth - oldRight,
          oldBottom, previousWidth - oldLeft);
    }
  }

  Snapshot snapshot() {
    return new Snapshot(sourceWidth, sourceHeight, turns,
        left, top, right, bottom);
  }

  /**
   * Immutable copy of an edit; width and height give the crop size, and original is true only when
   * there is no rotation and the crop covers the whole source.
   */
  static final class Snapshot {
    final int sourceWidth;
    final int sourceHeight;
    final int turns;
    final int left;
    final int top;
    final int right;
    final int bottom;

    private Snapshot(
        int sourceWidth,
        int sourceHeight,
        int turns,
        int left,
        int top,
        int right,
        int bottom) {
      this.sourceWidth = sourceWidth;
      this.sourceHeight = sourceHeight;
      this.turns = turns;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    int width() {
      return right - left;
    }

    int height() {
      return bottom - top;
    }

    boolean original() {
      return turns == 0 && left == 0 && top == 0
          && right == sourceWidth && bottom == sourceHeight;
    }
  }
}
