/*
 * Wraps every content view in a shared layout that has a toolbar. Each setContentView variant
 * inflates a fresh base layout, places the content in the frame found through getContentFrameId
 * (which subclasses may override), and installs the result. Only the layout-id variant also finds
 * the toolbar and makes it the support action bar, so getToolbar and setNavigationClickListener
 * depend on that variant having been used.
 */
package com.ralnobex.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ralnobex.zilina.R;

public abstract class BaseActivityWithToolbar extends BaseActivityWithLocation
{
	/**
	 * Null until setContentView(int) has run.
	 */
	private Toolbar toolbar;

	private ViewGroup findContentFrame(View rootView)
	{
		return rootView.findViewById(this.getContentFrameId());
	}

	public Toolbar getToolbar()
	{
		return this.toolbar;
	}

	protected View createBaseLayout()
	{
		// Inflated without a parent; Activity.setContentView(View) then gives it full-size layout
		// params.
		return this.getLayoutInflater().inflate(R.layout.activity_base_with_toolbar, null, false);
	}

	protected View attachContent(View baseLayout, View content, ViewGroup.LayoutParams contentParams)
	{
		FrameLayout frameLayout = (FrameLayout) this.findContentFrame(baseLayout);
		// Clears the frame so repeated calls replace the content instead of stacking it; null
		// content leaves the frame empty.
		frameLayout.removeAllViews();
		if (content != null)
		{
			if (contentParams != null)
			{
				frameLayout.addView(content, contentParams);
			}
			else
			{
				frameLayout.addView(content);
			}
		}

		return baseLayout;
	}

	public void setNavigationClickListener(View.OnClickListener listener)
	{
		ActionBar actionBar = this.getSupportActionBar();
		// Relies on setContentView(int) having set both the support action bar and the toolbar
		// used here.
		if (listener != null && actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			this.toolbar.setNavigationOnClickListener(listener);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		View baseLayout = this.createBaseLayout();
		ViewGroup contentFrame = this.findContentFrame(baseLayout);
		// Inflating against the frame without attaching turns the layout root's layout_ attributes
		// into FrameLayout params, which addView then keeps.
		View contentView = this.getLayoutInflater().inflate(layoutResID, contentFrame, false);
		this.attachContent(baseLayout, contentView, null);
		super.setContentView(baseLayout);
		this.toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(this.toolbar);
	}

	@Override
	public void setContentView(View view)
	{
		View baseLayout = this.createBaseLayout();
		this.attachContent(baseLayout, view, null);
		super.setContentView(baseLayout);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams)
	{
		View baseLayout = this.createBaseLayout();
		this.attachContent(baseLayout, view, layoutParams);
		super.setContentView(baseLayout);
	}

	public int getContentFrameId()
	{
		return R.id.activity_base_with_toolbar_content_frame;
	}
}
