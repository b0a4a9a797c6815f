/*
 * Shows a paged grid of image files found by walking the public Pictures, DCIM and Downloads
 * folders on external storage. onCreate gathers every matching path into one list, then hands
 * fixed-size pages of it to ImageGridAdapter. The previous and next buttons move the page index
 * and refresh the grid. Tapping an image finishes with RESULT_OK and the path under
 * ImageBridge.ImagePath, while Back finishes with RESULT_CANCELED. The layout and views are looked
 * up by name at run time.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity {

    /**
     * Compared against the lower-cased text after the last dot of a path.
     */
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
    /**
     * Images per page; also sets the page count.
     */
    public static final int PerPageNum = 15;

    /**
     * Zero-based page index, kept within 0 to totalPage-1 by the checks on the buttons.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    private GridView imageGrid;
    private ImageGridAdapter adapter;

    private TextView titleView;
    private TextView countView;

    private int getStringResource(String aString) {
        return getResources().getIdentifier(aString, "string", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getPackageName();
        Resources resources = getResources();

        setContentView(resources.getIdentifier("image_chooser", "layout", packageName));
        imageGrid = findViewById(resources.getIdentifier("grid_view", "id", packageName));
        titleView = findViewById(resources.getIdentifier("title", "id", packageName));
        countView = findViewById(resources.getIdentifier("count", "id", packageName));
        
        View btnPrev = findViewById(resources.getIdentifier("leftBtn", "id", packageName));
        View btnNext = findViewById(resources.getIdentifier("rightBtn", "id", packageName));

        // 设置按钮监听器
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasPrePage()) {
                    adapter.setDataSource(getPrePage());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasNextPage()) {
                    adapter.setDataSource(getNextPage());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        
        // A missing permission only shows a toast; the scan still runs and may find nothing.
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getStringResource("no_perm_img"), Toast.LENGTH_LONG).show();
        }
        
        // The three scans append to one list in this order, so pages follow folder order and then
        // listFiles order within each folder.
        queryAllImages(Environment.DIRECTORY_PICTURES);
        queryAllImages(Environment.DIRECTORY_DCIM);
        queryAllImages(Environment.DIRECTORY_DOWNLOADS);

        // The title shows the total number of images found.
        titleView.setText(Integer.toString(allImagePath.size()));
        if (allImagePath.size() > 0){
            currentPage = 0;
            // Ceiling division: 15 images give 14/15+1 = 1 page, and 16 images give 15/15+1 = 2
            // pages.
            totalPage = (allImagePath.size() - 1) / PerPageNum + 1;

            // The click handler reads the image path from the tapped view's tag.
            adapter = new ImageGridAdapter(this, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String path = (String)v.getTag();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(ImageBridge.ImagePath,path);
                        
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
           }); 
            adapter.setDataSource(getPage());
            imageGrid.setAdapter(adapter);
        }
        else
        {
            // No adapter exists here. The buttons still do nothing because, with totalPage 0 and
            // currentPage 0, hasNextPage and hasPrePage are both false.
            countView.setText("0/0");
        }
    }

    /**
     * Callers check hasPrePage first; no bounds are enforced here.
     */
    private ArrayList<String> getPrePage()
    {
        currentPage--;
        return getPage();
    }

    private ArrayList<String> getNextPage()
    {
        currentPage++;
        return getPage();
    }

    /**
     * Copies the slice for currentPage and updates the counter. Example: with 32 images, the third
     * page covers indexes 30 to 31 and shows 3/3.
     */
    private ArrayList<String> getPage()
    {
        int allImageCount = allImagePath.size();
        int beginIndex = currentPage * PerPageNum;
        int endIndex = Math.min((currentPage + 1) * PerPageNum, allImageCount);
        
        ArrayList<String> list = new ArrayList<String>();
        for (int i = beginIndex; i < endIndex; i++){
            list.add(allImagePath.get(i));
        }

        countView.setText(String.format("%d/%d", currentPage + 1, totalPage));
        return list;
    }

    private boolean hasNextPage()
    {
        return currentPage < totalPage - 1;
    }

     private boolean hasPrePage()
    {
        return currentPage > 0;
    }

    // Check if it is a supported file.
    private boolean IsSupportedFile(String filePath) {
        // Takes the text after the last dot of the whole path, lower-cased in the default locale.
        String ext = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());
        return FILE_EXTN.contains(ext.toLowerCase(defLoc));
    }

    /**
     * Filled in onCreate; the pages index into it.
     */
    private LinkedList<String> allImagePath = new LinkedList<String>();

    private Locale defLoc = Locale.getDefault();

    private void queryAllImages(String imagePath)
    {
        File filesDirectory = Environment.getExternalStoragePublicDirectory(imagePath);
        if (filesDirectory.isDirectory())
            queryFolder(filesDirectory);
    }

    /**
     * Walks subfolders depth-first. listFiles returns null for a folder that cannot be read, and
     * such folders are skipped.
     */
    private void queryFolder(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0)
            return;

        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String path = file.getAbsolutePath();
            if (file.isDirectory())
            {
                queryFolder(file);
            }
            else
            {
                if (IsSupportedFile(path))
                {
                    allImagePath.add(path);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a cancel to the caller before the default back handling finishes the activity.
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }
}
