/*
 * Text view that loads its typeface from an asset font named in XML, keeping the text style given
 * by android:textStyle.
 */
package com.ralnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnobex.olomouc.R;
import com.ralnobex.utils.FontCache;

public class CustomFontTextView extends AppCompatTextView {

	public CustomFontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		applyFont(context, attrs);
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		applyFont(context, attrs);
	}

	private void applyFont(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray font = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			// Index 0 is the first attribute of the CustomFontTextView styleable; a missing value
			// leaves the default typeface.
			final String typeface = font.getString(0);
			// textStyle is read straight from the framework namespace and defaults to normal when
			// absent.
			final int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);

			if (typeface != null)
				setTypeface(FontCache.getTypeface("fonts/" + typeface, context), textStyle);

			font.recycle();
		}
	}
}
