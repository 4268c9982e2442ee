/*
 * A frame layout that inflates a layout holding a progress bar, a text label and an inner root
 * group, and exposes those three views. The constructor inflates first, then looks the children
 * up, then applies styled attributes: text, text size and colour, progress bar margins, the text's
 * left margin and progress bar visibility. The setters act directly on the inflated children.
 */
package com.ralnobex.public_transport.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnobex.zilina.R;

public class LoadingView extends FrameLayout {
    private final ProgressBar progressBar;
    private final TextView textView;
    private final ViewGroup innerRoot;

    public LoadingView(Context context, AttributeSet attrs) {
        // Passes the theme attribute as the default style, so a theme can style every loading view
        // without per-view attributes.
        this(context, attrs, R.attr.lib_loadingViewStyle);
    }

    public ViewGroup getInnerRoot() {
        return innerRoot;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden progress bar takes no space in the layout.
     */
    public void setProgresBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates into this view as parent, so the lookups below can only run after this call;
        // the final fields depend on it.
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);

        progressBar = this.<ProgressBar>findViewById(R.id.progress_bar);
        textView = this.<TextView>findViewById(R.id.text);
        innerRoot = this.<ViewGroup>findViewById(R.id.inner_root);

        // With no attributes, or in the layout editor, the inflated layout's defaults are kept.
        if (attrs != null && !isInEditMode()) {
            // The numeric indexes used below are positions in this styleable array, each named by
            // the comment above its use.
            TypedArray a = context.obtainStyledAttributes(attrs, com.ralnobex.olomouc.R.styleable.LoadingView, defStyle, 0);

            // text
            CharSequence text = a.getText(2);
            if (text != null) {
                textView.setText(text);
            }

            // text size in pixels
            int textSize = a.getDimensionPixelSize(0, 0);
            // Zero is the fallback, so an absent or zero size keeps the layout's own text size.
            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // text color
            if (a.hasValue(1)) {
                textView.setTextColor(a.getColor(1, 0));
            }

            // progress bar top margin
            if (a.hasValue(4)) {
                // The cast requires the parent in the inflated layout to give margin layout
                // params; they are edited in place, which takes effect because this runs before
                // the first layout pass.
                MarginLayoutParams lp = (MarginLayoutParams) progressBar.getLayoutParams();
                lp.topMargin = a.getDimensionPixelOffset(4, 0);
            }

            // progress bar bottom margin
            if (a.hasValue(3)) {
                MarginLayoutParams lp = (MarginLayoutParams) progressBar.getLayoutParams();
                lp.bottomMargin = a.getDimensionPixelOffset(3, 0);
            }

            // text left margin
            if (a.hasValue(6)) {
                MarginLayoutParams lp = (MarginLayoutParams) textView.getLayoutParams();
                lp.leftMargin = a.getDimensionPixelOffset(6, 0);
            }

            // progress bar visibility
            progressBar.setVisibility(a.getBoolean(5, true) ? VISIBLE : GONE);

            // Returns the typed array to its pool; no attribute may be read from it after this.
            a.recycle();
        }
    }

    public void setText(int resid) {
        textView.setText(resid);
    }

    public void setText(CharSequence s) {
        textView.setText(s);
    }
}
