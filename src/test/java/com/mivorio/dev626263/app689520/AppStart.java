/*
 * A single Robolectric test used to run the app. It resolves the launcher activity, or the page
 * named by a system property, builds it through setup(), lets it run for a while, then lays the
 * window out at 480 by 800 pixels. Visible texts are printed in tree order before the drawn screen
 * is saved.
 */
package com.mivorio.dev626263.app689520;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here, where Robolectric stands for Android: starts the manifest's launcher,
 * prints its title and the texts on screen and writes a picture of the screen to
 * target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches the launcher intent; get(0) throws if the manifest
        // declares none.
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // -Dpage=<class name> starts that page instead, for pages no menu reaches yet.
        final String page = System.getProperty("page", "").isEmpty() ? launcher.activityInfo.name : System.getProperty("page");
        final Activity activity = Robolectric.buildActivity(
                Class.forName(page.contains(".") ? page : getClass().getPackage().getName() + "." + page).asSubclass(Activity.class), main).setup().get();
        // The page is shown after its services have had 3 s to answer.
        final View root = activity.getWindow().getDecorView();
        host.run(() -> false, 3000);
        System.out.println("Title: " + activity.getTitle());
        // EXACTLY specs force a 480 by 800 window whatever size the views ask for; layout must
        // follow before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        // The bitmap has the same size as the layout, so the drawing fills it one to one.
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(final View view) {
        // isShown skips views that are hidden themselves or sit under a hidden parent; empty texts
        // are skipped too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        // Depth first, in child order, so texts print in the order the views sit in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
