/*
 * STAND-IN for the device's launcher, under Robolectric, the app's host here. It starts the
 * stand-ins (StubServer, KeystoreStandIn; the shadows come from robolectric.properties), then
 * starts the manifest's launcher activity as a launcher would (GuestActivity with the argument
 * "guest"), lets it load its server, writes a PNG of the window to target/ and prints the texts on
 * screen. Run it with: mvn -q test-compile exec:exec [-Dstart.args=guest]
 */
package se.pelridex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.mode", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void launch() throws Exception {
        StubServer.start();
        KeystoreStandIn.install();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match with no chooser; get(0) throws when no launcher activity is found.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        boolean guest = "guest".equals(System.getProperty("start.mode"));
        String name = guest ? context.getPackageName() + ".GuestActivity" : launcher.activityInfo.name;
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent)
                .setup().get();
        // Runs a fixed 20 × 100 ms, or 2 s, of main-looper time rather than waiting for the load
        // to finish, so a slower load is captured unfinished.
        for (int tick = 0; tick < 20; tick++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + (guest ? "guest" : "main") + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + name + " written to " + file);
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
        }
    }
}
