/*
 * Shared base for the project's activities, mostly used to render map marker bitmaps.
 * renderMarkerBitmap sizes a transparent ARGB bitmap from the marker's icon or title. It then
 * stacks up to three coloured shapes drawn by drawMarkerShape (selection halo, subtype, priority)
 * and puts the title text or the icon on top. createMarkerBitmap and createMarkerOptions differ
 * only in whether the stored baseSize and padding are recomputed, and these fields plus textSize
 * persist between calls, so call order decides which size a later marker uses. The class also
 * caches an inflater and a preferences manager, reads the status bar height, shows an OK dialog,
 * and holds back one Runnable while fragment state is saved, running it in onResume.
 */
package com.ralnobex.activity.base;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

import vendor.dialogs.simple.ui.fragment.AlertDialogFragment;

/**
 * Spolecne ciety a metody pro aktivity v celem projektu
 */
public class BaseActivity extends AppCompatActivity
{
	/**
	 * Pixel margin added around marker content; -1 means not set yet. It is taken from the marker
	 * property and replaced by the text_huge dimension whenever a titled marker is rendered.
	 */
	public int baseSize = -1;
	/**
	 * Inset of a marker icon from each bitmap edge: twice baseSize as it was at the last reset, or
	 * -1 before the first render.
	 */
	public int padding = -1;
	private LayoutInflater inflater;
	/**
	 * Title text size in pixels; -1 until a titled marker is rendered.
	 */
	private float textSize = -1;
	private SharedPreferencesManager prefsManager;
	/**
	 * Holds at most one deferred answer; a newer one replaces the older.
	 */
	private Runnable answerWhileStopped;
	
	/**
	 * Draws one marker layer: a circle when rotation is negative, otherwise a pointer whose tip
	 * faces the rotation. The stroke width is ringSize*width/25 in integer maths. On a 100 px
	 * canvas, ring 10 widens the outline by 40 px, ring 2 by 8 px and ring 0 by none, which is how
	 * stacked layers show as nested rings.
	 */
	private void drawMarkerShape(int rotation, Canvas canvas, int typeColor, int ringSize)
	{
		// pozadi
		Paint markerPaint = new Paint();
		markerPaint.setColor(ContextCompat.getColor(this, R.color.colorAppTransparent));
		canvas.drawPaint(markerPaint);
		
		// vnitrni barva
		markerPaint.setStrokeWidth(ringSize * canvas.getWidth() / 25);
		markerPaint.setColor(typeColor);
		markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		markerPaint.setAntiAlias(true);
		
		// kresleni tvaru
		float diameter = (float) canvas.getWidth() * 0.5f;
		float radius = diameter * 0.5f;
		float middleX = (float) canvas.getWidth() * 0.5f;
		float middleY = (float) canvas.getHeight() * 0.5f;
		if(rotation < 0)
		{
			canvas.drawCircle(middleX, middleY, radius, markerPaint);
		}
		else
		{
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			// The outline runs from 50° to 306° in 8° steps (the next step, 314°, is past 310),
			// leaving the arc open on the right. The tip at 85% of the width closes it. Angle 0
			// points right and y grows downward.
			Point startPoint = pointOnCircle(middleX, middleY, radius, 50);
			path.moveTo(startPoint.x, startPoint.y);
			for(int i = 50; i <= 310; i = i + 8)
			{
				Point nextPoint = pointOnCircle(middleX, middleY, radius, i);
				path.lineTo(nextPoint.x, nextPoint.y);
			}
			path.lineTo((float) canvas.getWidth() * 0.85f, (float) canvas.getHeight() * 0.5f);
			path.close();
			canvas.save();
			// Rotating by rotation-90 turns the rightward tip so that rotation 0 points up and 90
			// points right, clockwise like a compass. save/restore keeps the turn off later
			// layers.
			canvas.rotate(rotation - 90, canvas.getWidth() / 2, canvas.getHeight() / 2);
			canvas.drawPath(path, markerPaint);
			canvas.restore();
		}
	}
	
	/**
	 * Recomputes baseSize and padding from the property on every call.
	 */
	public Bitmap createMarkerBitmap(WorkspaceActivity.MarkerOptionsProperty markerOptionsProperty)
	{
		return renderMarkerBitmap(markerOptionsProperty, false);
	}
	
	public LayoutInflater getInflater()
	{
		if(inflater == null)
		{
			inflater = getLayoutInflater();
		}
		return inflater;
	}
	
	/**
	 * A null option gives empty options. The icon is rendered with keepScale true, so baseSize and
	 * padding from an earlier render are reused. keepPreviousSize only moves the anchor, to
	 * bottom-centre (0.5, 1) instead of the bitmap centre.
	 */
	public MarkerOptions createMarkerOptions(WorkspaceActivity.MarkerOptionsProperty option, boolean keepPreviousSize)
	{
		MarkerOptions markerOptions = new MarkerOptions();
		if(option != null)
		{
			markerOptions.position(option.getPosition());
			markerOptions.title(option.getTitle());
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderMarkerBitmap(option, true)));
			markerOptions.anchor(0.5f, keepPreviousSize ? 1.0f : 0.5f);
			markerOptions.zIndex(1.0f);
		}
		return markerOptions;
	}
	
	/**
	 * Needs an icon or a title; with neither, both dimensions stay 0 and Bitmap.createBitmap
	 * rejects them. Marker type, subtype and priority are colour resource ids where
	 * Integer.MIN_VALUE means absent. They are drawn in that order, so priority ends up on top.
	 */
	public Bitmap renderMarkerBitmap(WorkspaceActivity.MarkerOptionsProperty markerOptionsProperty, boolean keepScale)
	{
		// base rastr, spolecne i pro ikony s orizem
		if(keepScale == false || this.baseSize < 0)
		{
			this.baseSize = (int) markerOptionsProperty.getBaseSize();
			this.padding = this.baseSize * 2;
		}
		
		// urceni rastru pro kresleni
		int imgWidth = 0;
		int imgHeight = 0;
		VectorDrawableCompat drawable = null;
		if(markerOptionsProperty.getIcon() != null)
		{
			drawable = markerOptionsProperty.getIcon();
			int iconHeight = drawable.getIntrinsicHeight();
			int iconWidth = drawable.getIntrinsicWidth();
			// Icon size plus one margin: a 48 px icon with baseSize 16 gives 64 px, which is later
			// multiplied by 1.45.
			imgHeight += (iconHeight + this.baseSize);
			imgWidth += (iconWidth + this.baseSize);
		}
		int labelWidth = -1;
		int labelHeight = -1;
		Paint textPaint = null;
		if(markerOptionsProperty.getTitle() != null)
		{
			this.textSize = this.getResources().getDimension(R.dimen.text_medium);
			// Overwrites the stored baseSize, which later keepScale renders reuse; padding is not
			// recomputed here.
			this.baseSize = (int) this.getResources().getDimension(R.dimen.text_huge);
			textPaint = AppUtils.createPaint(Color.BLACK);
			textPaint.setTextSize(textSize);
			
			// zpomeneme se, jak velke pismo je max (pro 2 znaky)
			Rect textBounds = new Rect();
			textPaint.getTextBounds(this.getString(R.string.string_na), 0, this.getString(R.string.string_na).length(), textBounds);
			
			// A titled marker is a square sized from the width of the reference string, so every
			// title gets the same bitmap size whatever its length, replacing any icon-based size.
			imgHeight = textBounds.width() + this.baseSize;
			imgWidth = textBounds.width() + this.baseSize;
			
			// The title is measured upper-cased because it is drawn that way.
			textPaint.getTextBounds(markerOptionsProperty.getTitle().toUpperCase(), 0, markerOptionsProperty.getTitle().toUpperCase().length(), textBounds);
			labelHeight = textBounds.height();
			labelWidth = textBounds.width();
		}
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		
		// A selected, typed pointer marker gets a bitmap 1.85 times the base size, but the canvas
		// is scaled so content is drawn at 1.45 times, leaving room for the selection halo.
		// Example: base 100 px gives a 185 px bitmap, a shrunk width of 145 and a scale of 145/185
		// ≈ 0.78.
		if(markerOptionsProperty.isSelected() && markerOptionsProperty.getMarkerType() > Integer.MIN_VALUE && markerOptionsProperty.getRotation() >= 0)
		{
			float enlarge = 1.85f;
			float expansion = 1.45f;
			int shrunkWidth = (int) (imgWidth * expansion);
			imgWidth *= enlarge;
			scaleX = (float) shrunkWidth / imgWidth;
			
			int shrunkHeight = (int) (imgHeight * expansion);
			imgHeight *= enlarge;
			scaleY = (float) shrunkHeight / imgHeight;
			
			if(textPaint != null)
			{
				// Label size and text size are divided by the scale so the text keeps its unscaled
				// size after the canvas shrinks it.
				labelWidth /= scaleX;
				labelHeight /= scaleY;
				textPaint.setTextSize(textPaint.getTextSize() / scaleX);
			}
		}
		else
		{
			// Without the halo the bitmap is 1.45 times the base size and is drawn unscaled.
			imgWidth *= 1.45f;
			imgHeight *= 1.45f;
		}
		
		Bitmap bitmapMarker = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapMarker);
		// Scaling about the centre keeps centred positions centred, so the text and icon positions
		// below are worked out in full-bitmap units.
		canvas.scale(scaleX, scaleY, canvas.getWidth() / 2, canvas.getHeight() / 2);
		
		// render marker
		if(markerOptionsProperty.isSelected() && markerOptionsProperty.getMarkerType() > Integer.MIN_VALUE)
		{
			int markerColor = ContextCompat.getColor(this, markerOptionsProperty.getMarkerType());
			// The selection halo is drawn at half opacity with the widest ring, beneath the
			// subtype and priority layers.
			markerColor = ViewUtils.withAlpha(markerColor, 0.5f);
			drawMarkerShape(markerOptionsProperty.getRotation(), canvas, markerColor, 10);
		}
		
		// render subtype
		if(markerOptionsProperty.getSubtype() > Integer.MIN_VALUE)
		{
			int subtypeColor = ContextCompat.getColor(this, markerOptionsProperty.getSubtype());
			drawMarkerShape(markerOptionsProperty.getRotation(), canvas, subtypeColor, 2);
		}
		
		// render priority
		if(markerOptionsProperty.getPriority() > Integer.MIN_VALUE)
		{
			int priorityColor = ContextCompat.getColor(this, markerOptionsProperty.getPriority());
			drawMarkerShape(markerOptionsProperty.getRotation(), canvas, priorityColor, 0);
		}
		
		// render text
		if(textPaint != null)
		{
			int textPosX = (imgWidth - labelWidth) / 2;
			// The baseline sits half a label height below the vertical centre: height 145 and
			// label 30 give 145 - 115/2 = 88.
			int textPosY = (imgHeight - (imgHeight - labelHeight) / 2);
			canvas.drawText(markerOptionsProperty.getTitle().toUpperCase(), textPosX, textPosY, textPaint);
		}
		
		// render icon
		if(drawable != null)
		{
			// Insets the icon on each side by padding divided by the scale; padding 32 at scale
			// ≈0.78 gives about 41 canvas units.
			drawable.setBounds((int) (this.padding / scaleX), (int) (this.padding / scaleY), imgWidth - (int) (this.padding / scaleX), imgHeight - (int) (this.padding / scaleY));
			drawable.draw(canvas);
		}
		
		// return bitmap
		return bitmapMarker;
	}
	
	public SharedPreferencesManager getPrefsManager()
	{
		if(this.prefsManager == null)
		{
			this.prefsManager = new SharedPreferencesManager(this);
		}
		return this.prefsManager;
	}
	
	public int getStatusBarHeight()
	{
		int result = 0;
		// Looks up the platform's own status_bar_height dimension by name; if there is none, the
		// id is 0 and the method returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/*
	 * Pocita souradnice bodu na kruznici
	 * param: centerx and centery - souradnice stredu kruznice, radius - polomer kruznice, angleInDegrees - uhel,
	 * ve kterem je bod na kruznici
	 * return: souradnice nalezeneho bodu
	 */
	public Point pointOnCircle(float centerX, float centerY, float radius, float angleInDegrees)
	{
		// Screen y grows downward, so 90° lands below the centre: centre (50,50), radius 25 and
		// 90° give (50,75). Both coordinates are truncated to int.
		double angleInRadians = angleInDegrees * Math.PI / 180.0f;
		return new Point((int) (centerX + Math.cos(angleInRadians) * radius), (int) (centerY + Math.sin(angleInRadians) * radius));
	}
	
	public void showMessageDialog(String title, String message, int iconResId)
	{
		// Shows an alert with only an OK button; the third argument is passed to the builder as
		// its request code.
		AlertDialogFragment.Builder builder = AlertDialogFragment.createBuilder(this, getSupportFragmentManager());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButtonText(R.string.dialog_ok);
		builder.setRequestCode(iconResId);
		AlertDialogFragment.Builder dialog = builder;
		if(dialog != null)
		{
			dialog.show();
		}
	}

	/**
	 * A stopped screen can show no dialog, so a background task's answer that arrives then is kept
	 * and run when the screen resumes. Returns whether the answer was kept.
	 */
	protected boolean keptUntilResumed(Runnable answer)
	{
		// Fragment state counts as saved from onSaveInstanceState until the next resume; outside
		// that window the caller must run the answer itself.
		if (!getSupportFragmentManager().isStateSaved())
		{
			return false;
		}
		answerWhileStopped = answer;
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (answerWhileStopped != null)
		{
			// Taken out of the field before running, so each kept answer runs once even if run
			// throws.
			Runnable answer = answerWhileStopped;
			answerWhileStopped = null;
			answer.run();
		}
	}
}
