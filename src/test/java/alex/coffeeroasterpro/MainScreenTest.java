/*
 * Starts the main activity under Robolectric and prints every visible, non-empty text. It checks
 * that each of the seven main buttons is visible and enabled. It then lays the window out at 1080
 * by 1920 pixels and writes it as target/main-screen.png. collect walks the view tree depth first,
 * and NATIVE graphics mode lets draw render real pixels into the bitmap.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alex.coffeeroasterfree.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app's main screen (the README's start command), prints its texts and writes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void mainScreenShowsItsButtons() throws Exception {
        CoffeeRoasterPro activity = Robolectric.setupActivity(CoffeeRoasterPro.class);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Main screen: " + texts);
        for (int id : new int[] {R.id.btnStart, R.id.btnRoastLst, R.id.btnRoasterLst, R.id.btnCoffeeLst,
                R.id.btnSettings, R.id.btnStatistics, R.id.btnSignIn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // Measure and layout are forced with EXACTLY specs so the decor view has the full screen
        // size before draw. Without them it could draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output folder if it is missing. mkdirs does nothing when the folder already
        // exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view also hides its children, so returning here skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Children are visited in index order, so texts appear in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
