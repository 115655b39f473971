/*
 * Lays out a GridView of photo thumbnails whose column count and total size depend on how many
 * cells are shown, and fills each cell with Glide from a path or URL in imagePaths. Callers fill
 * imagePaths and call refresh, which sizes the grid in updateLayout and then reattaches this
 * adapter so getView binds the cells again with the new itemSize. When deletable, each photo cell
 * gets a delete button that removes its path and refreshes again. An optional external
 * placeholderView is hidden while any photo exists and shown again once the list empties.
 */
package com.syrinia.rechargeapplication.map;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.helpers.DecimalMath;

import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {
    /**
     * Number of cells reported to the grid. It stays at 9 while showPlaceholder is true, so empty
     * slots draw the holder image; otherwise updateLayout sets it to imagePaths.size().
     */
    int count = 9;
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Side length in pixels of each cell, set by updateLayout and applied only when getView
     * inflates a new cell.
     */
    private int itemSize;

    private class ViewHolder {
        ImageView photoView, deleteView;
    }

    private LayoutInflater inflater;
    private GridView gridView;
    private Activity activity;
    private ViewGroup.LayoutParams layoutParams;
    ImageView placeholderView;
    private boolean deletable;
    private boolean showPlaceholder;

    public PhotoGridAdapter(Activity activity, GridView gridView, boolean deletable, ImageView placeholderView, boolean showPlaceholder) {
        this.activity = activity;
        this.gridView = gridView;
        this.placeholderView = placeholderView;
        this.deletable = deletable;
        this.showPlaceholder = showPlaceholder;
        this.inflater = LayoutInflater.from(activity);
    }

    private void updateLayout() {
        if(!showPlaceholder) {
            count = imagePaths.size();
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = dm.density;
        // screenWidth is the pixel budget for the grid, worked out with DecimalMath from
        // widthPixels and 90 times the density (passed as strings), then parsed as an int.
        int screenWidth = Integer.parseInt(DecimalMath.floorToScale(DecimalMath.subtract(dm.widthPixels+"",density*90+""),0));
        layoutParams = gridView.getLayoutParams();
        // One photo: the grid gets a single column shaped to the photo, with its aspect held as
        // ratio = width * 100 / height.
        if(count == 1) {
            gridView.setNumColumns(1);
            int ratio;
            String photoPath = imagePaths.get(0);
            if(photoPath.startsWith("http")) {
                // For remote URLs the ratio is read from the text between the last underscore and
                // the last dot, e.g. photo_150.jpg gives 150. An unparsable value, or no
                // underscore at all, falls back to 100, a square.
                int split = photoPath.lastIndexOf("_");
                if(split != -1) {
                    //获取图片的宽高比
                    int dot = photoPath.lastIndexOf(".");
                    try {
                        ratio = Integer.parseInt(photoPath.substring(split + 1, dot));
                    } catch (Exception e) {
                        ratio = 100;
                    }
                } else
                    ratio = 100;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, so outWidth and outHeight are filled without loading
                // pixels; a 4000 x 3000 file gives ratio 133.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, options);
                ratio = options.outWidth * 100 / options.outHeight;
            }
            //图片最大尺寸
            itemSize = screenWidth * 60 / 100;
            // The longer side gets the full itemSize. With screenWidth 810, itemSize is 486, so
            // ratio 150 gives 486 x 324 and ratio 50 gives 243 x 486.
            if(ratio >= 100) {
                layoutParams.width = itemSize;
                layoutParams.height = itemSize * 100 / ratio;
            } else {
                layoutParams.width = itemSize * ratio/100;
                layoutParams.height = itemSize;
            }
        } else if(count == 2 || count == 4){
            // Two or four photos use two columns, each 40% of screenWidth. For 810 that is 324, so
            // four photos make a 648 x 648 grid and two make 648 x 324.
            itemSize = screenWidth * 80 / 100 / 2;
            gridView.setNumColumns(2);
            layoutParams.width = itemSize * 2;
            layoutParams.height = itemSize * count / 2;
        } else {
            // Other counts use three columns of a third of screenWidth, with the row count from
            // DecimalMath.ceilToScale of count / 3. Nine cells at 810 give 270-pixel cells and an
            // 810 x 810 grid.
            itemSize = screenWidth / 3;
            gridView.setNumColumns(3);
            layoutParams.width = itemSize * 3;
            layoutParams.height = itemSize * Integer.parseInt(DecimalMath.ceilToScale(DecimalMath.divide(count+"","3"),0));
        }
        gridView.setLayoutParams(layoutParams);
    }

    public void refresh() {
        updateLayout();
        // Setting the adapter again makes the grid rebuild its cells after the size and count
        // changes above.
        gridView.setAdapter(this);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Cells are looked up by position in imagePaths directly, so no item object or id is
        // provided.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.grid_images, null);
            holder.photoView = convertView.findViewById(R.id.photo);
            holder.deleteView = convertView.findViewById(R.id.delete);
            ViewGroup.LayoutParams layoutParams = holder.photoView.getLayoutParams();
            // Cell size is fixed only when a view is inflated; recycled views keep the size they
            // were created with. A single photo is aligned to the start and kept whole, while grid
            // cells crop to fill their squares.
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            if(count == 1)
                holder.photoView.setScaleType(ImageView.ScaleType.FIT_START);
            else
                holder.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.photoView.setLayoutParams(layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions past the end of imagePaths occur when count exceeds its size, as with
        // showPlaceholder. They get no path, so they show the holder drawable.
        String photoPath = null;
        if(imagePaths != null && position < imagePaths.size())
            photoPath = imagePaths.get(position);
        ImageView photoView = holder.photoView;
        if(photoPath!=null)
            Glide.with(activity.getApplicationContext()).load(photoPath)
                    .placeholder(R.drawable.loading_holder).into(holder.photoView);
        else if(showPlaceholder)
            photoView.setImageResource(R.drawable.holder);

        // Hidden first because a recycled view may still show it from an earlier photo cell;
        // placeholder cells never get a delete button.
        holder.deleteView.setVisibility(View.GONE);
        if(imagePaths.size()>0 && placeholderView!=null)
            placeholderView.setVisibility(View.GONE);
        if(deletable && position < imagePaths.size()) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured when this listener was set. refresh binds the
                    // cells again, so the remaining buttons pick up their shifted positions.
                    imagePaths.remove(position);
                    if(imagePaths.size() == 0 && placeholderView!=null)
                        placeholderView.setVisibility(View.VISIBLE);
                    refresh();
                }
            });
        }
        return convertView;
    }

}
