/*
 * Supplies a GridView with one centre-cropped image cell per file path, decoding each thumbnail
 * while the cell is bound. Every cell shares one click listener and carries its current path as
 * its tag, so the listener learns which file was chosen from the clicked view alone.
 */
package com.brarotra.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid cells of ImageChooserActivity: one thumbnail a file, tagged with the file's absolute path
 * for the click listener.
 */
public class ImageGridAdapter extends BaseAdapter {
    private static final int THUMB_SIZE = 240;

    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Starts empty, so getCount is 0 until setDataSource is called; the adapter then holds the
     * caller's list itself.
     */
    private ArrayList<String> paths = new ArrayList<String>();

    public ImageGridAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setDataSource(ArrayList<String> paths) {
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its size, scale type and listener, so those are set only on new
        // views. The tag and bitmap are set every time because a recycled cell now shows another
        // path.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, THUMB_SIZE));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(clickListener);
        }
        String path = paths.get(position);
        imageView.setTag(path);
        // Decoding runs on the calling thread each time a cell is bound.
        imageView.setImageBitmap(decodeThumbnail(path));
        return imageView;
    }

    /**
     * Decodes at the largest power-of-two reduction that still keeps both sides at THUMB_SIZE or
     * more, so whole photos are never loaded.
     */
    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo doubles up to 8, giving 500x375; 16 would give 250x187, which
        // is under 240. A 300x200 image stays at 1. If the file cannot be read, both bounds are
        // -1, the loop never runs, and the second decode returns null, leaving the cell blank.
        while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
