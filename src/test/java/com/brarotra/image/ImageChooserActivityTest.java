/*
 * Fills the public Pictures, DCIM/Camera and Downloads folders with small files, then checks
 * ImageChooserActivity. Files ending in png, JPG or jpeg count as images: 6 + 5 + 5 = 16. Images
 * are shown fifteen to a page, so there are 2 pages and the second holds one image. The title
 * shows the total and the count shows the page number over the page total. Tapping a cell finishes
 * with RESULT_OK and that cell's path; pressing back finishes with RESULT_CANCELED. With no files,
 * both numbers read zero.
 */
package com.brarotra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevo.starlitedenlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageChooserActivityTest {

    /**
     * Writes files named image0 to image(count-1). Each one holds a 4 by 4 PNG whatever its
     * extension, so the "txt" file has image content too. Since it is still left out of the count
     * of 16, the chooser must pick images by file name, not by content.
     */
    private static void addFiles(String folder, int count, String extension) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // The public folders may not exist in the test sandbox, and FileOutputStream fails when
        // the parent folder is missing.
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "image" + i + "." + extension))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** 16 images in the three public folders, one in a subfolder, beside a text file. */
    private static ImageChooserActivity chooserWithSixteenImages() throws IOException {
        addFiles(Environment.DIRECTORY_PICTURES, 6, "png");
        // These five files sit one level down in DCIM/Camera, so the count of 16 also shows that
        // the chooser searches subfolders.
        addFiles(Environment.DIRECTORY_DCIM + "/Camera", 5, "JPG");
        addFiles(Environment.DIRECTORY_DOWNLOADS, 5, "jpeg");
        addFiles(Environment.DIRECTORY_DOWNLOADS, 1, "txt");
        return Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
    }

    /**
     * Reads a TextView's current text by id, for the title and page count checks.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void imagesArePagedFifteenAtATime() throws IOException {
        ImageChooserActivity activity = chooserWithSixteenImages();
        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals("16", text(activity, R.id.title));
        // The count reads "page/pages": page 1 of ceil(16 / 15) = 2.
        assertEquals("1/2", text(activity, R.id.count));
        assertEquals(15, grid.getAdapter().getCount());

        // Going to the right shows page 2, with the 16th image alone; going left again restores
        // 15.
        activity.findViewById(R.id.rightBtn).performClick();
        assertEquals("2/2", text(activity, R.id.count));
        assertEquals(1, grid.getAdapter().getCount());

        activity.findViewById(R.id.leftBtn).performClick();
        assertEquals("1/2", text(activity, R.id.count));
        assertEquals(15, grid.getAdapter().getCount());
    }

    @Test
    public void aTappedCellReturnsItsPathAndBackCancels() throws IOException {
        ImageChooserActivity activity = chooserWithSixteenImages();
        GridView grid = activity.findViewById(R.id.grid_view);
        // The adapter's items are path strings, so this is the path the tap is expected to return.
        String path = (String) grid.getAdapter().getItem(3);
        ImageView cell = (ImageView) grid.getAdapter().getView(3, null, grid);
        // A non-null drawable shows that the thumbnail was decoded from the file.
        assertNotNull(cell.getDrawable());
        cell.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The path comes back in the result under the ImageBridge.ImagePath extra.
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra(ImageBridge.ImagePath));
        assertTrue(new File(path).isFile());

        // A second chooser built in the same test shows that back cancels without anything being
        // picked.
        ImageChooserActivity other = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void noImagesCountZeroPages() {
        // With no files added, the title reads "0" and the page count reads "0/0", not "1/0".
        ImageChooserActivity activity = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        assertEquals("0", text(activity, R.id.title));
        assertEquals("0/0", text(activity, R.id.count));
    }
}
