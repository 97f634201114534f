/*
 * Displays a bitmap rotated by the edit's quarter turns and lets the user change a pixel crop
 * rectangle stored in a NativeOcrEdit, by dragging edges or corners, moving or drawing a box, or
 * pressing arrow keys. bind supplies the bitmap, the edit and two callbacks. Each gesture or key
 * press runs started before it changes the bounds and changed after it, and refresh rebuilds the
 * accessibility description and redraws. View coordinates become rotated-image pixels through
 * displayedImage and pixelX/pixelY, and selection maps the bounds back. When crop editing is off,
 * only the cropped area is scaled to fit, and touches and keys pass through.
 */
package se.pelridex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

final class NativeOcrCropView extends ImageView {
  /**
   * LEFT to BOTTOM are bit flags, so a corner drag combines two of them (LEFT | TOP is 5); MOVE
   * and DRAW are only used alone.
   */
  private static final int LEFT = 1;
  private static final int RIGHT = 2;
  private static final int TOP = 4;
  private static final int BOTTOM = 8;
  private static final int MOVE = 16;
  private static final int DRAW = 32;

  /**
   * One Paint is shared by onDraw and handle, so each drawing step sets style and color first;
   * handle leaves it as an accent-colored stroke.
   */
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private Bitmap image;
  private NativeOcrEdit edit;
  private Runnable started = () -> {};
  private Runnable changed = () -> {};
  /**
   * Defaults to allowing edits; touch and key handling ask it on every event, so the answer can
   * change after binding.
   */
  private BooleanSupplier authorized = () -> true;
  private NativeThemePalette palette = NativeThemePalette.forId("precision");
  /**
   * Zero when no gesture is active, otherwise edge flags or MOVE or DRAW; initial holds the bounds
   * from ACTION_DOWN so every move is computed from the start and a cancel can restore them.
   */
  private int drag;
  private float downX;
  private float downY;
  private int[] initial;
  private boolean cropEditing = true;

  NativeOcrCropView(Context context) {
    super(context);
    setFocusable(true);
    setClickable(true);
    setClipToOutline(true);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    NativeStrings.description(this,
        "Beskär bilden med handtagen eller välj Ange beskärning.");
  }

  void authorize(BooleanSupplier confirmed) { authorized = confirmed; }

  /**
   * Converts dp to pixels, e.g. 24 dp at density 2 gives 48 px.
   */
  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  void bind(
      Bitmap bitmap,
      NativeOcrEdit nextEdit,
      Runnable start,
      Runnable nextChanged) {
    // Switches back to crop editing and drops any gesture in progress, so a drag begun on an
    // earlier image is never applied to the new edit.
    image = bitmap;
    edit = nextEdit;
    started = start;
    changed = nextChanged;
    cropEditing = true;
    setClickable(true);
    endDrag();
    refresh();
  }

  void clear() {
    image = null;
    edit = null;
    cropEditing = true;
    setClickable(true);
    endDrag();
    invalidate();
  }

  boolean cropEditing() {
    return cropEditing;
  }

  void setCropEditing(boolean editing) {
    // Turning editing off also makes the view non-clickable and ends any drag; refresh then
    // switches the description and drawing to the cropped-only view.
    cropEditing = editing;
    setClickable(editing);
    endDrag();
    refresh();
  }

  private void endDrag() {
    drag = 0;
    initial = null;
    // Hands touch interception back to the parent, which ACTION_DOWN had disallowed.
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
  }

  void theme(NativeThemePalette nextPalette) {
    palette = nextPalette;
    invalidate();
  }

  void refresh() {
    // Bounds are left, top, right, bottom, so width is bounds[2] - bounds[0]; with no edit only a
    // redraw happens and the description keeps its old text. English text is used only when the
    // language is "en", Swedish otherwise.
    if (edit != null) {
      int[] bounds = edit.bounds();
      if (!cropEditing) {
        if ("en".equals(NativeStrings.language(getContext()))) {
          setContentDescription("Image for OCR, "
              + (bounds[2] - bounds[0]) + " by "
              + (bounds[3] - bounds[1])
              + " pixels. Only the cropped area is shown. "
              + "Choose Change crop to edit the area.");
        } else {
          setContentDescription("Bild för OCR, "
              + (bounds[2] - bounds[0]) + " gånger "
              + (bounds[3] - bounds[1])
              + " pixlar. Bara det beskurna området visas. "
              + "Välj Ändra beskärning för att ändra området.");
        }
      } else if ("en".equals(NativeStrings.language(getContext()))) {
        setContentDescription("Crop: left " + bounds[0]
            + ", top " + bounds[1]
            + ", width " + (bounds[2] - bounds[0])
            + ", height " + (bounds[3] - bounds[1])
            + " pixels. Drag the handles or choose Set crop. "
            + "Arrow keys move the area. Shift and arrow changes "
            + "the right or bottom edge.");
      } else {
        setContentDescription("Beskärning: vänster " + bounds[0]
            + ", överkant " + bounds[1]
            + ", bredd " + (bounds[2] - bounds[0])
            + ", höjd " + (bounds[3] - bounds[1])
            + " pixlar. Dra i handtagen eller välj Ange beskärning. "
            + "Piltangenter flyttar området. Skift och pil "
            + "ändrar höger- eller nederkant.");
      }
    }
    invalidate();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Asks for 280 by 220 dp unless the parent's measure specs constrain it.
    setMeasuredDimension(
        resolveSize((int) dp(280), widthSpec),
        resolveSize((int) dp(220), heightSpec));
  }

  /**
   * Scales visibleSource to fit the view minus a 12 dp margin on each side, keeping aspect ratio,
   * and centers it. Example at density 1: view 600×400, source 1000×500, scale = min(576/1000,
   * 376/500) = 0.576, result (12, 56, 588, 344). Math.max(1, …) keeps the scale positive when the
   * view is narrower than the margin.
   */
  RectF displayedImage() {
    if (edit == null) return new RectF();
    RectF source = visibleSource();
    float scale = Math.min(
        Math.max(1, getWidth() - dp(24)) / source.width(),
        Math.max(1, getHeight() - dp(24)) / source.height());
    float width = source.width() * scale;
    float height = source.height() * scale;
    return new RectF((getWidth() - width) / 2,
        (getHeight() - height) / 2,
        (getWidth() + width) / 2,
        (getHeight() + height) / 2);
  }

  private RectF visibleSource() {
    // While editing, the whole rotated image is shown; otherwise only the crop rectangle, so
    // displayedImage zooms to it.
    if (cropEditing) return new RectF(0, 0, edit.width(), edit.height());
    int[] bounds = edit.bounds();
    return new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
  }

  /**
   * Maps bounds from rotated-image pixels into view coordinates; only meaningful while editing,
   * when display spans the whole image.
   */
  private RectF selection(RectF display) {
    int[] bounds = edit.bounds();
    return new RectF(
        display.left + bounds[0] * display.width() / edit.width(),
        display.top + bounds[1] * display.height() / edit.height(),
        display.left + bounds[2] * display.width() / edit.width(),
        display.top + bounds[3] * display.height() / edit.height());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The background is painted before the early return, so a cleared view still shows the theme
    // color.
    canvas.drawColor(palette.background);
    if (image == null || image.isRecycled() || edit == null) return;
    RectF display = displayedImage();
    RectF source = visibleSource();
    // Rotate the bitmap around its center, scale it to the rotated edit size,
    // then place the visible source area inside the display rectangle.
    Matrix matrix = new Matrix();
    matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
    matrix.postRotate(edit.turns() * 90);
    // Odd turns swap the bitmap's width and height; dividing edit size by these sizes lets a
    // bitmap whose resolution differs from the edit still line up.
    float outputWidth = edit.turns() % 2 == 0
        ? image.getWidth()
        : image.getHeight();
    float outputHeight = edit.turns() % 2 == 0
        ? image.getHeight()
        : image.getWidth();
    float displayScaleX = display.width() / source.width();
    float displayScaleY = display.height() / source.height();
    matrix.postScale(
        edit.width() * displayScaleX / outputWidth,
        edit.height() * displayScaleY / outputHeight);
    // After rotation the bitmap's center sits at the origin; this moves it to where the edit's
    // center falls relative to source.left and source.top inside the display.
    matrix.postTranslate(
        display.left + (edit.width() / 2f - source.left)
            * displayScaleX,
        display.top + (edit.height() / 2f - source.top)
            * displayScaleY);
    int count = canvas.save();
    // Clipping to display hides bitmap parts outside the crop in the non-editing view; the white
    // fill gives transparent pixels a white backing.
    canvas.clipRect(display);
    ink.setStyle(Paint.Style.FILL);
    ink.setColor(Color.WHITE);
    canvas.drawRect(display, ink);
    canvas.drawBitmap(image, matrix, ink);
    canvas.restoreToCount(count);
    if (!cropEditing) return;
    RectF crop = selection(display);
    // Dims everything outside the crop with the background color at alpha 165 of 255, as four
    // bands (above, below, left, right), so the crop itself stays undimmed.
    ink.setColor(Color.argb(165, Color.red(palette.background),
        Color.green(palette.background), Color.blue(palette.background)));
    canvas.drawRect(display.left, display.top, display.right, crop.top, ink);
    canvas.drawRect(display.left, crop.bottom, display.right, display.bottom, ink);
    canvas.drawRect(display.left, crop.top, crop.left, crop.bottom, ink);
    canvas.drawRect(crop.right, crop.top, display.right, crop.bottom, ink);
    ink.setStyle(Paint.Style.STROKE);
    // A thicker border shows keyboard focus.
    ink.setStrokeWidth(dp(isFocused() ? 3 : 2));
    ink.setColor(palette.accent);
    canvas.drawRect(crop, ink);
    // Eight handles: the four corners here, then the four edge midpoints.
    for (float x : new float[]{crop.left, crop.right})
      for (float y : new float[]{crop.top, crop.bottom}) handle(canvas, x, y);
    handle(canvas, crop.centerX(), crop.top);
    handle(canvas, crop.centerX(), crop.bottom);
    handle(canvas, crop.left, crop.centerY());
    handle(canvas, crop.right, crop.centerY());
  }

  private void handle(Canvas canvas, float x, float y) {
    ink.setStyle(Paint.Style.FILL);
    ink.setColor(palette.surface);
    canvas.drawCircle(x, y, dp(5), ink);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(dp(2));
    ink.setColor(palette.accent);
    canvas.drawCircle(x, y, dp(5), ink);
  }

  private int clamp(int value, int low, int high) {
    return Math.max(low, Math.min(high, value));
  }

  private int pixelX(float x, RectF display) {
    // Inverse of selection: rounds to the nearest pixel and clamps to [0, width], so touches in
    // the margin outside the image map to its edge.
    return clamp(Math.round((x - display.left) * edit.width() / display.width()),
        0, edit.width());
  }

  private int pixelY(float y, RectF display) {
    return clamp(Math.round((y - display.top) * edit.height() / display.height()),
        0, edit.height());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false lets the event reach the parent whenever editing is off or not permitted.
    if (!cropEditing || !authorized.getAsBoolean() || !isEnabled()
        || image == null || edit == null) return false;
    RectF display = displayedImage();
    RectF current = selection(display);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Touches up to 24 dp outside the image are accepted so handles lying on the image border
        // can still be grabbed.
        RectF reach = new RectF(display);
        reach.inset(-dp(24), -dp(24));
        if (!reach.contains(event.getX(), event.getY())) return false;
        initial = edit.bounds();
        downX = event.getX();
        downY = event.getY();
        drag = 0;
        float threshold = dp(24);
        // Left is tested before right and top before bottom, so in a selection narrower than the
        // reach the left or top edge wins; being near both left and top gives LEFT | TOP, a corner
        // drag. An edge counts only where the touch lies along it, within the threshold of its ends.
        boolean alongSides = downY >= current.top - threshold && downY <= current.bottom + threshold;
        boolean alongEnds = downX >= current.left - threshold && downX <= current.right + threshold;
        if (alongSides && Math.abs(downX - current.left) <= threshold) drag |= LEFT;
        else if (alongSides && Math.abs(downX - current.right) <= threshold) drag |= RIGHT;
        if (alongEnds && Math.abs(downY - current.top) <= threshold) drag |= TOP;
        else if (alongEnds && Math.abs(downY - current.bottom) <= threshold) drag |= BOTTOM;
        if (drag == 0) {
          // With no edge in reach, a gesture must start on the image itself.
          if (!display.contains(downX, downY)) return false;
          // Inside a partial selection moves it; elsewhere draws a new one.
          drag = !edit.full() && current.contains(downX, downY)
              ? MOVE : DRAW;
        }
        requestFocus();
        // Stops the parent from intercepting the drag; started runs once per gesture.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        started.run();
        return true;
      case MotionEvent.ACTION_MOVE:
        if (drag == 0) return false;
        // Positions are recomputed from initial and the down point on every move, so rounding
        // errors never accumulate.
        int ex = pixelX(event.getX(), display);
        int ey = pixelY(event.getY(), display);
        int l = initial[0];
        int t = initial[1];
        int r = initial[2];
        int b = initial[3];
        if (drag == MOVE) {
          // Clamps the offset so the box stays inside the image: with l = 10, a move of -30
          // becomes -10.
          int dx = clamp(ex - pixelX(downX, display),
              -l, edit.width() - r);
          int dy = clamp(ey - pixelY(downY, display),
              -t, edit.height() - b);
          l += dx;
          r += dx;
          t += dy;
          b += dy;
        } else if (drag == DRAW) {
          // The new box spans from the down point to the finger in any direction; while either
          // side is under MIN_SIDE the bounds are left as they were but the event is still
          // consumed, so a plain tap keeps the old selection.
          int x0 = pixelX(downX, display);
          int y0 = pixelY(downY, display);
          l = Math.min(x0, ex);
          r = Math.max(x0, ex);
          t = Math.min(y0, ey);
          b = Math.max(y0, ey);
          if (r - l < NativeOcrEdit.MIN_SIDE
              || b - t < NativeOcrEdit.MIN_SIDE) return true;
        } else {
          // Each edge is clamped to the image and to at least MIN_SIDE from the opposite edge;
          // LEFT and RIGHT never occur together, nor TOP and BOTTOM.
          if ((drag & LEFT) != 0)
            l = clamp(ex, 0, r - NativeOcrEdit.MIN_SIDE);
          if ((drag & RIGHT) != 0)
            r = clamp(ex, l + NativeOcrEdit.MIN_SIDE, edit.width());
          if ((drag & TOP) != 0)
            t = clamp(ey, 0, b - NativeOcrEdit.MIN_SIDE);
          if ((drag & BOTTOM) != 0)
            b = clamp(ey, t + NativeOcrEdit.MIN_SIDE, edit.height());
        }
        // Every branch above keeps the values inside setBounds' limits.
        edit.setBounds(l, t, r, b);
        refresh();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (drag == 0) return false;
        // A cancel restores the bounds from ACTION_DOWN; changed still runs, so listeners always
        // see the final state. Only a real release counts as a click.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          edit.setBounds(initial[0], initial[1], initial[2], initial[3]);
        }
        drag = 0;
        initial = null;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        refresh();
        changed.run();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
      default:
        // Other actions, such as extra pointers, are consumed only while a drag is active.
        return drag != 0;
    }
  }

  @Override
  public boolean performClick() {
    // Calls super so click listeners and accessibility events fire, but always reports the click
    // as handled.
    super.performClick();
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (!cropEditing || !authorized.getAsBoolean() || edit == null
        || !isEnabled()) return super.onKeyDown(keyCode, event);
    // Arrow keys give a unit step and Ctrl makes it 10 pixels. Without Shift the whole box moves,
    // clamped to the image: with left = 3, Ctrl+Left gives -10 clamped to -3. The key is consumed
    // and both callbacks run even when clamping leaves no movement.
    int dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1
        : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
    int dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1
        : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
    if (dx == 0 && dy == 0) return super.onKeyDown(keyCode, event);
    int[] b = edit.bounds();
    int step = event.isCtrlPressed() ? 10 : 1;
    dx *= step;
    dy *= step;
    if (event.isShiftPressed()) {
      // Shift resizes by moving the right and bottom edges.
      b[2] = clamp(b[2] + dx, b[0] + NativeOcrEdit.MIN_SIDE, edit.width());
      b[3] = clamp(b[3] + dy, b[1] + NativeOcrEdit.MIN_SIDE, edit.height());
    } else {
      dx = clamp(dx, -b[0], edit.width() - b[2]);
      dy = clamp(dy, -b[1], edit.height() - b[3]);
      b[0] += dx;
      b[2] += dx;
      b[1] += dy;
      b[3] += dy;
    }
    started.run();
    edit.setBounds(b[0], b[1], b[2], b[3]);
    refresh();
    changed.run();
    return true;
  }
}
