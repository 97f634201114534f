/*
 * Drives MainActivity's equation-scan dialog under Robolectric, using helpers inherited from
 * AppTest. Each test starts from pick, which signs in, answers the image-picker request with a PNG
 * drawn in memory, and waits for Read image to turn enabled. The first test narrows the selection
 * by a drag and by typed crop values, turns the image twice, reads it and checks the LaTeX sent to
 * the page's WebView. The second reads a taller image that yields several candidates and checks
 * that one must be chosen before it can be used.
 */
package se.pelridex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScanEquationTest extends AppTest {
    /** Signs in, opens the scan dialog and has the picker answer with a drawn image. */
    MainActivity pick(int width, int height) {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        click(activity, "Scan equation");
        click(activity, "Choose image");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric queues each activity started for a result, and each call takes the next one
        // off. This second call therefore gives null, and code -1, only when the picker was the
        // only activity started. The assertion needs both that and ACTION_GET_CONTENT.
        int code = shadowOf(activity).getNextStartedActivityForResult() == null ? -1 : 0;
        assertTrue(Intent.ACTION_GET_CONTENT.equals(request.getAction()) && code == -1);
        // A white ARGB bitmap with "x=1" in 40-pixel text, its baseline at half the height (100
        // for a 200-high image), saved losslessly as PNG.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setTextSize(40);
        canvas.drawText("x=1", 20, height / 2f, ink);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media.test/equation.png");
        // The URI is registered with Robolectric's content resolver before the result is
        // delivered, so the app can already open it and read these PNG bytes when RESULT_OK
        // arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> text(activity, "Read image").isEnabled());
        return activity;
    }

    @Test
    public void scannedFormulaGoesIntoThePageInput() {
        MainActivity activity = pick(400, 200);
        NativeOcrCropView crop = (NativeOcrCropView) all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(view -> view instanceof NativeOcrCropView).findFirst().get();
        // The drag goes down at the crop view's centre (x, y), then moves and lifts with offset 1
        // at (1.5x, 1.5y). It covers a quarter of each dimension towards the lower right.
        float x = crop.getWidth() / 2f, y = crop.getHeight() / 2f;
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            crop.dispatchTouchEvent(MotionEvent.obtain(0, step[0], step[0], x + step[1] * x / 2, y + step[1] * y / 2, 0));
        }
        await(() -> text(activity, "Read image").isEnabled());
        // A drag from the middle draws a new, smaller selection than the whole 400 × 200 image.
        assertTrue(all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .anyMatch(view -> view instanceof TextView && ((TextView) view).getText().toString()
                        .matches("Selected area: [1-9][0-9]{1,2} × [1-9][0-9] px\\. Select Read image when ready\\.")));
        click(activity, "Show image tools");
        click(activity, "Enter crop");
        List<EditText> fields = all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(view -> view instanceof EditText).map(view -> (EditText) view).collect(Collectors.toList());
        // Zeros and fives make a 5 × 5 area, below the 16 × 16 minimum, so Use area must refuse
        // it.
        String[] invalid = {"0", "0", "5", "5"};
        for (int index = 0; index < 4; index++) fields.get(index).setText(invalid[index]);
        click(activity, "Use area");
        assertTrue(shows(activity, "Enter an area within 400 × 200 px, at least 16 × 16 px."));
        String[] valid = {"20", "10", "300", "150"};
        for (int index = 0; index < 4; index++) fields.get(index).setText(valid[index]);
        click(activity, "Use area");
        await(() -> text(activity, "Read image").isEnabled());
        // Two right turns make a half turn, so the fraction expected below still reads 300 over
        // 150, the last two values entered.
        click(activity, "Rotate right");
        await(() -> text(activity, "Read image").isEnabled());
        click(activity, "Rotate right");
        await(() -> text(activity, "Read image").isEnabled());
        click(activity, "Read image");
        await(() -> text(activity, "Use the equation").isEnabled());
        click(activity, "Use the equation");
        // The backslash is doubled once for Java and once more because the LaTeX sits inside a
        // JavaScript string literal, so the page gets \\frac{300}{150} in its source.
        assertTrue(ran(webView(activity), "e.value=\"\\\\frac{300}{150}\""));
        assertTrue(ran(webView(activity), "getElementById('calculateTab')?.click()"));
    }

    @Test
    public void severalCandidatesWaitForAChoice() throws Exception {
        MainActivity activity = pick(200, 400);
        click(activity, "Read image");
        // A 200 × 400 image gives more than one candidate. Use the equation must stay disabled
        // until one is picked.
        await(() -> shows(activity, "Option 2"));
        assertFalse(text(activity, "Use the equation").isEnabled());
        NativeMathPreview preview = (NativeMathPreview) all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(view -> view instanceof NativeMathPreview).findFirst().get();
        // The preview's WebView shadow keeps the last loaded document, so the test waits for it
        // and then checks that the first candidate, 200 over 400, was passed to MathJax.
        await(() -> engine(preview).document != null);
        assertTrue(engine(preview).document.contains("MathJax.tex2svgPromise(\"\\\\frac{200}{400}\""));
        try (java.io.InputStream script = preview.resource(NativeMathPreview.SCRIPT).getData()) {
            assertTrue(new String(script.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("addStyleSheet"));
        }
        click(activity, "Option 2");
        TextView use = text(activity, "Use the equation");
        assertTrue(use.isEnabled());
        click(activity, "Use the equation");
        // Option 2 holds the same numbers swapped, and only the chosen candidate reaches the page
        // input.
        assertTrue(ran(webView(activity), "e.value=\"\\\\frac{400}{200}\""));
    }
}
