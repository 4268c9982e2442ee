package com.ralnobex.public_transport.style;

/**
 * Own subclass, so the tag handler can tell its size spans apart from other RelativeSizeSpans.
 */
class RelativeSizeSpan extends android.text.style.RelativeSizeSpan implements IHtmlTagSpan {
    RelativeSizeSpan(float proportion) {
        super(proportion);
    }
}
