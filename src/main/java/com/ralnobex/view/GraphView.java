/*
 * Bar chart built from two weighted rows, one of bars and one of titles, each slice taking an
 * equal share of the width. The drawable array and title color must be set before showData, which
 * inflates one title per entry and one bar per non-negative value through the hosting
 * BaseActivity. Bar heights are weights on a 0 to 10 scale and may slide in with a staggered
 * animation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.zilina.R;

import java.util.List;

public class GraphView extends RelativeLayout {

	private Context context;
	private BaseActivity activity;

	private LinearLayout barsContainer;
	private LinearLayout titlesContainer;

	private float barWeight;
	private Integer[] barDrawables;
	/**
	 * Left at 0, a fully transparent color, unless setGraphBarsTitlesColor is called.
	 */
	private int titleColor;
	
	public GraphView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		this.activity = (BaseActivity) context;
	}

	private int getBarDrawable(float value) {
		// Values round to the nearest index, e.g. 3.6 picks index 4; an index past the end of the
		// array falls back to the first drawable.
		int index = Math.round(value);
		if (index >= barDrawables.length)
			return barDrawables[0];
		else
			return barDrawables[index];
	}
	
	public boolean hasValues(List<Float> values) {
		boolean hasValue = false;
		
		if (values != null) {
			for (Float f : values) {
				// Negative numbers mark missing values, so a list holding only negatives counts as
				// empty.
				if (f >= 0) {
					hasValue = true;
					break;
				}
			}
		}
		
		return hasValue;
	}
	
	public void showData(List<String> titles, List<Float> values, boolean animate) {
		// Each title and each bar gets this weight, e.g. 4 titles give 0.25 each.
		barWeight = (float) 1 / titles.size();
		
		if (titles != null && titles.size() > 0) {
			titlesContainer.removeAllViews();

			for (String title : titles) {
				TextView barTitle = (TextView) activity.getInflater().inflate(R.layout.layout_graph_title_view, null);
				// Inflated without a parent and added before its layout parameters are read, so
				// the container supplies the LinearLayout parameters the cast needs.
				titlesContainer.addView(barTitle);

				barTitle.setText(title);
				barTitle.setTextColor(titleColor);
				// More than 8 titles switch to the tiny text size to fit the narrower slices.
				barTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(titles.size() > 8 ? R.dimen.text_tiny : R.dimen.text_medium));

				LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) barTitle.getLayoutParams();
                titleParams.width = 0;
                titleParams.weight = barWeight;
                barTitle.setLayoutParams(titleParams);
            }
		}
		
		if (values != null && values.size() > 0) {
			barsContainer.removeAllViews();
			
			for (int i = 0; i < values.size(); i++) {
				Float value = values.get(i);
				
				if (value >= 0) {
					LinearLayout layout = (LinearLayout) activity.getInflater().inflate(R.layout.layout_graph_bar_view, null);
					barsContainer.addView(layout);
					
					ImageView bar = layout.findViewById(R.id.iv_graph_bar);
					bar.setImageDrawable(ContextCompat.getDrawable(context, getBarDrawable(value)));
					
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.weight = barWeight;
                    layout.setLayoutParams(layoutParams);
					
                    LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
                    // The bar's weight inside its inflated layout is value / 10, e.g. 4 gives 0.4.
                    barParams.weight = value / 10f;
                    bar.setLayoutParams(barParams);
                    
                    if (animate) {
                    	// The bar starts pushed down by its share of the container height and
                    	// slides up over 1.5 s, each index starting 100 ms later, skipped values
                    	// included; a container not yet laid out has height 0, so nothing moves.
                    	bar.setTranslationY(barsContainer.getHeight() * value / 10f);
                    	bar
                    		.animate()
                    		.translationY(0)
                    		.setDuration(1500L)
                    		.setStartDelay(i * 100L)
                    		.start();
                    }
				}
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		barsContainer = findViewById(R.id.graph_bars);
		titlesContainer = findViewById(R.id.graph_titles);
	}
	
	public void setGraphBarsBackgroundDrawable(Integer[] resIds) {
		this.barDrawables = resIds;
	}
	
	public void setGraphBarsTitlesColor(int color) {
		this.titleColor = color;
	}
}
