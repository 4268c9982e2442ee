/*
 * Holds an icon and a text that are found by id after inflation, and sets them through setIcon and
 * setText, which work only once onFinishInflate has run.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.zilina.R;

public class TrainNoteLayout extends LinearLayout {
	private ImageView iconView;
	private TextView textView;

	public TrainNoteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrainNoteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These ids must exist in the inflated layout, or the setters will hit null views.
		iconView = findViewById(R.id.icon);
		textView = findViewById(R.id.text);
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}
}
