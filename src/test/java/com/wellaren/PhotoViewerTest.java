/*
 * Exercises the image viewer pages, the picked-image grid adapter and the width of
 * SizedBottomSheetDialog on a 360x640 dp xhdpi screen. Test images are real PNG files written to
 * the app's cache directory, so image sizes can be checked after loading. viewer() launches
 * ImageViewerActivity with the links and selected position as intent extras. page() finds the
 * fragment showing a link, and tap() sends one down/up gesture. Every check that depends on an
 * image load or an animation polls with TestSupport.idleUntil instead of asserting at once.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dialog.SizedBottomSheetDialog;
import app.dialog2.PhotoViewerFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.adapter.ImageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoViewerTest {
    /**
     * Writes a w x h bitmap filled with one colour as a lossless PNG and returns its file; the
     * distinct widths (40, 20, 10) let tests tell which image a view loaded from imageWidth.
     */
    private static File png(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * setup() runs the activity through create, start and resume, and visible() shows its window
     * so the pager's pages are laid out and can take touch events.
     */
    private static ImageViewerActivity viewer(int selected, String... links) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        i.putStringArrayListExtra("IMAGE_LINKS", new ArrayList<>(Arrays.asList(links)));
        i.putExtra("SELECTED_POSITION", selected);
        return Robolectric.buildActivity(ImageViewerActivity.class, i).setup().visible().get();
    }

    /**
     * Matches by imageLink rather than by pager position, scanning every fragment the manager
     * holds; if none shows the link, the AssertionError names it so the failure says which page
     * was missing.
     */
    private static PhotoViewerFragment page(ImageViewerActivity a, String link) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoViewerFragment && link.equals(((PhotoViewerFragment) f).imageLink)) {
                return (PhotoViewerFragment) f;
            }
        }
        throw new AssertionError("no page for " + link);
    }

    /**
     * Both events share downTime t, so the view sees them as one gesture; the up comes 50 ms later
     * at the same point (20, 20), which is a tap, not a drag or long press.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void viewerShowsTheSelectedPhotoSwipesAndTogglesTheActionBar() throws Exception {
        String first = png("first.png", 40, 30).getPath();
        String second = png("second.png", 20, 50).getPath();
        // Position 1 selects the second link, so the 20 x 50 image must be the one shown first;
        // imageWidth 20 proves the viewer opened on it rather than on the 40-wide first image.
        ImageViewerActivity a = viewer(1, first, second);
        PhotoViewerFragment shown = page(a, second);
        TestSupport.idleUntil(() -> shown.photoView.getHierarchy().hasImage());
        assertEquals(20, shown.photoView.imageWidth);
        assertEquals(View.GONE, shown.progressBar.getVisibility());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        PhotoViewerFragment other = page(a, first);
        TestSupport.idleUntil(() -> other.photoView.getHierarchy().hasImage());
        assertEquals(40, other.photoView.imageWidth);

        assertTrue(a.getSupportActionBar().isShowing());
        // The first tap on the photo hides the action bar and the second brings it back; each
        // change is awaited, since it may not happen synchronously.
        tap(other.photoView);
        TestSupport.idleUntil(() -> !a.getSupportActionBar().isShowing());
        tap(other.photoView);
        TestSupport.idleUntil(() -> a.getSupportActionBar().isShowing());
    }

    @Test
    public void aLinkThatFailsHidesTheProgress() {
        // This link is expected to fail to load; the test checks that the spinner is still hidden
        // afterwards and that no image was set.
        String link = "http://localhost:1/missing.png";
        ImageViewerActivity a = viewer(0, link);
        PhotoViewerFragment p = page(a, link);
        TestSupport.idleUntil(() -> p.progressBar.getVisibility() == View.GONE);
        assertFalse(p.photoView.getHierarchy().hasImage());
    }

    @Test
    public void imageGridShowsPickedImagesAndTheAddTile() throws Exception {
        // A real MainActivity supplies the context and content_frame the parent, so getView can
        // inflate its tiles with layout params of that parent.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Uri picked = Uri.fromFile(png("picked.png", 10, 10));
        FrameLayout parent = a.findViewById(R.id.content_frame);
        // The "/Add" Uri as the last entry stands for the add tile; both the picked image and that
        // tile must end up with an image.
        ImageAdapter withAdd = new ImageAdapter(a, Arrays.asList(picked, Uri.parse("/Add")));
        SimpleDraweeView image = (SimpleDraweeView) withAdd.getView(0, null, parent);
        SimpleDraweeView add = (SimpleDraweeView) withAdd.getView(1, null, parent);
        parent.addView(image);
        parent.addView(add);
        TestSupport.idleUntil(() -> image.getHierarchy().hasImage() && add.getHierarchy().hasImage());
        int size = a.getResources().getDimensionPixelSize(R.dimen.picked_image_size);
        assertEquals(size, image.getLayoutParams().width);
    }

    private static int sheetWidth() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SizedBottomSheetDialog d = new SizedBottomSheetDialog(a, R.style.FullScreenSheetTheme);
        d.setContentView(new TextView(a));
        d.show();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().height);
        return d.getWindow().getAttributes().width;
    }

    @Test
    public void sheetIsAsWideAsTheShorterSide() {
        // At xhdpi one dp is two pixels: the 360 dp width is 720 px and the 640 dp height is 1280
        // px, so the shorter side and the sheet width are 720.
        assertEquals(720, sheetWidth());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void sheetWidthIsCappedOnLargeScreens() {
        // Here the shorter side is 800 dp, or 1600 px, and the test expects the sheet_max_width
        // dimension to win over it.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.sheet_max_width), sheetWidth());
    }
}
