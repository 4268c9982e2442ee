package com.ralnobex.view;

/**
 * Holds only the listener interfaces used by the padded layouts. PaddedFrameLayout uses
 * OnPaddingChangedListener.
 */
public class CommonPaddedLayout {

	/**
	 * A {@link View} listener for layout size changes.
	 */
	public interface OnSizeChangedListener {
		/**
		 * Called when the size of this view has changed.
		 *
		 * @param w the current width of this view
		 * @param h the current height of this view
		 * @param ow the old width of this view
		 * @param oh the old height of this view
		 */
		void onSizeChanged(int w, int h, int ow, int oh);
	}
	
	/**
	 * A {@link View} listener for layout padding changes.
	 */
	public interface OnPaddingChangedListener {
		/**
		 * Called when the padding of this view has changed.
		 *
		 * @param left the left padding in pixels
		 * @param top the top padding in pixels
		 * @param right the right padding in pixels
		 * @param bottom the bottom padding in pixels
		 */
		void onPaddingChanged(int left, int top, int right, int bottom);
	}
	
	/**
	 * A {@link View} listener for scroll position changes.
	 */
	public interface OnScrollChangedListener {
		/**
		 * Called when the scroll position of this view has changed.
		 *
		 * @param l Current horizontal scroll origin.
		 * @param t Current vertical scroll origin.
		 * @param oldl Previous horizontal scroll origin.
		 * @param oldt Previous vertical scroll origin.
		 */
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
