/*
 * Shows a pharmacy's name and an open, closing or closed status in a bottom sheet header, and
 * forwards taps on its close button to a callback supplied by the caller. Views are bound in
 * onFinishInflate, so setupCallbacks and setupData must both run after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Pharmacy;
import com.ralnobex.zilina.R;

public class BottomSheetPharmacyHeader extends LinearLayout {

    /**
     * Receives the close-button tap; what closing means is left to the implementer.
     */
    public interface IBottomSheetCallbacks {
        void onClose();
    }

    private Context context;
    private IBottomSheetCallbacks callbacks;

    private TextView pharmacyName;
    private TextView stateText;
    private LinearLayout closeButton;

    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pharmacyName = findViewById(R.id.tv_bts_header_pharmacy_name);
        closeButton = findViewById(R.id.ll_bts_header_pharmacy_close);
        stateText = findViewById(R.id.tv_bts_header_pharmacy_state);
    }

    /**
     * The listener is attached only for a non-null callback and reads the field at click time, so
     * a later call with a different non-null callback redirects taps to it.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BottomSheetPharmacyHeader.this.callbacks.onClose();
                }
            });
        }
    }

    public void setupData(Pharmacy pharmacy) {
        if (pharmacy != null) {
            pharmacyName.setText(pharmacy.getName());
            String pharmacyState = "";
            // The status comes from getPhone(), compared case-sensitively against exactly
            // "Opened", "Closing" and "Closed". Null or any other text, such as "open", yields the
            // not-available string.
            if (pharmacy.getPhone()!= null && pharmacy.getPhone().equals("Opened")) {
                pharmacyState = context.getString(R.string.workspace_pharmacy_opened);
            }
            else if (pharmacy.getPhone()!= null && pharmacy.getPhone().equals("Closing")) {
                pharmacyState = context.getString(R.string.workspace_pharmacy_closing);
            }
            else if (pharmacy.getPhone()!= null && pharmacy.getPhone().equals("Closed")) {
                pharmacyState = context.getString(R.string.workspace_pharmacy_closed);
            } else {
                pharmacyState = context.getString(R.string.string_na);
            }
            stateText.setText(pharmacyState);
        }
    }

}
