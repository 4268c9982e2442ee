/*
 * Displays a growing list of bitmaps, each row inflated from an item layout with a photo view and
 * a remove icon, and reports remove taps by position to the listener given at construction. A tap
 * only reports; the list changes when the owner calls removeBitmap, and addBitmap and removeBitmap
 * each notify the attached view so getView rebinds the visible rows.
 */
package com.ralnobex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackImagesAdapter extends BaseAdapter {

    private Context context;
    private List<Bitmap> bitmaps;
    private OnRemoveImageClickListener removeListener;

    public FeedbackImagesAdapter(Context context,
                                 OnRemoveImageClickListener removeListener) {
        this.context = context;
        bitmaps = new ArrayList<>();
        this.removeListener = removeListener;
    }

    /**
     * With a null listener a remove tap does nothing.
     */
    private void onRemoveClicked(int position, View v) {
        if (removeListener != null) {
            removeListener.onImageRemove(position);
        }
    }

    public void addBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
        notifyDataSetChanged();
    }

    /**
     * Later items shift down one index, e.g. removing position 1 of three moves the old position 2
     * to 1; the notify call then rebinds rows so their click handlers capture the new positions. A
     * position outside 0 to size minus one makes the list throw IndexOutOfBoundsException.
     */
    public void removeBitmap(int position) {
        bitmaps.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the click listener is set again on every bind so a
        // reused row never keeps an earlier row's position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feedback_image, null);
        }

        final ImageView ivPhoto = convertView.findViewById(R.id.iv_photo);
        final ImageView ivRemove = convertView.findViewById(R.id.iv_remove);

        ivPhoto.setImageBitmap(bitmaps.get(position));
        ivRemove.setOnClickListener((v) -> {
            onRemoveClicked(position, v);
        });

        return convertView;
    }

    public interface OnRemoveImageClickListener {
        void onImageRemove(int position);
    }

}
