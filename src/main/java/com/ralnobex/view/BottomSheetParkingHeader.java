/*
 * Shows the title row of the parking bottom sheet: the lot's name, its count of free spaces out of
 * capacity, and a close control. setupData fills the texts from a ParkingLot, and setupCallbacks
 * wires the close control to the owner's IBottomSheetCallbacks.onClose. Both rely on the views
 * found in onFinishInflate, so they must be called after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.ParkingLot;
import com.ralnobex.zilina.R;

public class BottomSheetParkingHeader extends LinearLayout {

    private Context context;

    private TextView nameText;
    private LinearLayout closeLayout;
    private TextView freeSpacesText;
    private TextView freeOutOfText;

    private IBottomSheetCallbacks callbacks;

    public BottomSheetParkingHeader(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public BottomSheetParkingHeader(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText = findViewById(R.id.tv_bts_header_parking_name);
        closeLayout = findViewById(R.id.ll_bts_header_parking_close);
        freeSpacesText = findViewById(R.id.tv_bts_header_parking_free_spaces);
        freeOutOfText = findViewById(R.id.tv_bts_header_parking_free_out_of);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        // The click listener is attached only for a non-null callback object, and onCloseClicked
        // reads the stored field when the click happens.
        if (this.callbacks != null) {
            closeLayout.setOnClickListener(view -> onCloseClicked(view));
        }
    }

    public void setupData(ParkingLot data) {
        if (data == null) {
            return;
        }

        nameText.setText(data.getName());

        // A missing occupancy or a negative free count shows the N/A string in both texts.
        // Otherwise 12 free places with a capacity of 40 give "12" and the out-of string followed
        // by " 40".
        freeSpacesText.setText(
                (data.getOccupancy() != null && data.getOccupancy().getFreePlaces() >= 0)
                        ? String.valueOf(data.getOccupancy().getFreePlaces())
                        : context.getString(R.string.string_na)
        );

        freeOutOfText.setText(
                (data.getOccupancy() != null && data.getOccupancy().getFreePlaces() >= 0)
                        ? context.getString(R.string.parking_bts_out_of) + " " + data.getOccupancy().getCapacity()
                        : context.getString(R.string.parking_bts_out_of) + " " + context.getString(R.string.string_na)
        );
    }

    private void onCloseClicked(View view) {
        callbacks.onClose();
    }

    /**
     * Its onClose is invoked from the close control's click once setupCallbacks has registered it.
     */
    public interface IBottomSheetCallbacks {

        void onClose();
    }
}
