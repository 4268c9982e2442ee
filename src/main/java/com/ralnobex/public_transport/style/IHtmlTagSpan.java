package com.ralnobex.public_transport.style;

/**
 * Marks the spans that CustomHtml's tag handler opens and closes.
 */
public interface IHtmlTagSpan {
}
