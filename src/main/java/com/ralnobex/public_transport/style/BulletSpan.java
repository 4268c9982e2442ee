/*
 * Leading-margin span that draws a filled circle bullet before a paragraph, optionally in its own
 * colour. The margin reserves the bullet's diameter plus a gap; drawing happens only on the first
 * line of the span, and the paint's style and colour are restored afterwards.
 */
package com.ralnobex.public_transport.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class BulletSpan implements LeadingMarginSpan {
    private int gapWidth;
    private boolean useColor;
    private int color;
    private float radius;
    private Path bulletPath = null;

    public BulletSpan(float radius, int gapWidth) {
        this.radius = radius;
        this.gapWidth = gapWidth;
    }

    public BulletSpan(float radius, int gapWidth, int color) {
        this(radius, gapWidth);
        this.useColor = true;
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Diameter plus gap, rounded to nearest: radius 3 and gap 2 give 8.5, truncated to 8;
        // radius 2.7 and gap 2 give 7.9, giving 7.
        return (int) (2 * radius + gapWidth + 0.5f);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        // Draws only on the line where the span begins, so a wrapped paragraph gets one bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = p.getStyle();
            int oldcolor = 0;

            if (useColor) {
                oldcolor = p.getColor();
                p.setColor(color);
            }

            p.setStyle(Paint.Style.FILL);

            // On a hardware canvas the cached circle path, centred at the origin, is drawn after
            // moving the canvas; otherwise a circle is drawn directly.
            if (c.isHardwareAccelerated()) {
                // Each span builds its path once, at its own radius.
                if (bulletPath == null) {
                    bulletPath = new Path();
                    bulletPath.addCircle(0.0f, 0.0f, radius, Path.Direction.CW);
                }

                c.save();
                // Centre is one radius in from x on the side given by dir, and halfway between the
                // line's top and bottom; e.g. x 10, dir -1, radius 3 gives 7.
                c.translate(x + dir * radius, (top + bottom) / 2.0f);
                c.drawPath(bulletPath, p);
                c.restore();
            } else {
                c.drawCircle(x + dir * radius, (top + bottom) / 2.0f,
                        radius, p);
            }

            if (useColor) {
                p.setColor(oldcolor);
            }

            // The paint is shared with the rest of the line's drawing, so its old style and colour
            // must be put back.
            p.setStyle(style);
        }
    }
}
