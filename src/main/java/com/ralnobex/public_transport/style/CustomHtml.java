/*
 * Builds HTML-like markup strings for timetable display, such as bold, italic, coloured, delay,
 * stop and vehicle names and fixed-code lists, and turns them into Spanned text. Text for the
 * timetable font is encoded to Cp1250, each byte shifted into the private use area, and wrapped in
 * a span of class ttfont. toSpanned turns newlines into BR tags and parses the markup with a fresh
 * CustomTagHandler, which maps ttfont, size and rltsz spans to typeface, absolute and relative
 * size spans and passes other tags to an optional delegate. The timetable typeface is loaded once
 * and cached.
 */
package com.ralnobex.public_transport.style;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;

import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.ColorUtils;
import com.ralnobex.zilina.R;

import java.nio.charset.Charset;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class CustomHtml {
    /**
     * Set on the first getTimetableTypeface call and reused for every later call.
     */
    private static Typeface typeface;

    // maps a glyph position to the private use area used by the timetable font
    private static char toTtFontChar(int value) {
        // E.g. value 65 gives U+F041 and value 248 gives U+F0F8; values 0 to 255 land in U+F000 to
        // U+F0FF.
        return (char) (0xf000 + value);
    }

    public static String bold(String text) {
        return "<b>" + text + "</b>";
    }

    public static String underline(String text) {
        return "<u>" + text + "</u>";
    }

    public static String greenIf(String text, boolean green) {
        // Reads the colour through the app-wide context, so no Context argument is needed; when
        // green is false the text comes back unchanged.
        return green ? colorize(text, GlobalContext.getInstance().getAppContext().getResources().getColor(R.color.green_1)) : text;
    }

    // wraps text in a font color, leaving already colored parts and other tags untouched
    public static String colorize(String text, int color) {
        // Fast path: with no font tag anywhere, the whole text is wrapped once.
        if (text.indexOf("<font") < 0) {
            return "<font color=\"" + ColorUtils.toHexString(color) + "\">" + text + "</font>";
        } else {
            String firstPart = "<font color=\"" + ColorUtils.toHexString(color) + "\">";
            StringBuilder sb = new StringBuilder();
            int offset = 0;
            int startIndex;
            // Each pass copies the run before the next tag, then the tag itself; a font element is
            // copied up to and including its closing tag so its own colour stays, any other tag
            // only up to its closing bracket.
            while ((startIndex = text.indexOf('<', offset)) >= 0) {
                // Whitespace-only runs are copied bare, so no font pair wraps only spaces.
                if (offset < startIndex && text.substring(offset, startIndex).trim().length() > 0) {
                    sb.append(firstPart)
                            .append(text.substring(offset, startIndex))
                            .append("</font>");
                } else {
                    sb.append(text.substring(offset, startIndex));
                }
                offset = startIndex;
                // Trace: "a <font color=x>b</font> c" gives the new font around "a ", then the
                // original font element unchanged, then the new font around " c" from the tail
                // step below.
                if (text.substring(offset).startsWith("<font")) {
                    startIndex = text.indexOf("</font>", offset);
                    if (startIndex >= 0) {
                        startIndex += "</font>".length();
                    }
                } else {
                    startIndex = text.indexOf('>', offset);
                    if (startIndex >= 0) {
                        startIndex++;
                    }
                }
                if (startIndex >= 0) {
                    sb.append(text.substring(offset, startIndex));
                    offset = startIndex;
                } else {
                    // A tag with no end is copied as it stands with the rest of the text, and no
                    // tail wrapper is added.
                    sb.append(text.substring(offset));
                    return sb.toString();
                }
            }
            // The tail after the last tag is wrapped without the whitespace check used in the
            // loop.
            sb.append(firstPart)
                    .append(text.substring(offset))
                    .append("</font>");
            return sb.toString();
        }
    }

    /**
     * Error text wins and is shown red; any negative delay gives an empty string; zero gives an
     * on-time message in green.
     */
    public static String delayText(Context context, int delayMinutes, String delayErrorText, boolean departed) {
        if (!TextUtils.isEmpty(delayErrorText)) {
            return colorize(delayErrorText, context.getResources().getColor(R.color.red_1));
        }
        if (delayMinutes < 0) {
            return "";
        }
        if (delayMinutes == 0) {
            return colorize(context.getString(departed ? R.string.delay_expected_on_time : R.string.delay_current_on_time), context.getResources().getColor(R.color.green_1));
        }
        int delayColorRId;
        // The ^d^ placeholder in the chosen string is replaced by the minute count; departed picks
        // the expected variant over the current one.
        String s = context.getString(departed ? R.string.delay_expected : R.string.delay_current).replace("^d^", String.valueOf(delayMinutes));
        // Colour bands: 1 to 5 minutes green, 6 to 19 orange, 20 and above red; e.g. 7 gives
        // orange.
        if (delayMinutes <= 5) {
            delayColorRId = R.color.green_1;
        } else if (delayMinutes < 20) {
            delayColorRId = R.color.orange;
        } else {
            delayColorRId = R.color.red_1;
        }
        return colorize(s, context.getResources().getColor(delayColorRId));
    }

    public static String formatBracedText(String text) {
        return bold(text);
    }

    public static String formatQuotedText(String text) {
        return "<i>" + text + "</i>";
    }

    /**
     * The stop's name, then its description, if any, in grey.
     */
    public static CharSequence formatStopName(Context context, String name, String description, int stopFlags) {
        // Null or empty description returns the bare name with no markup parsing.
        if (TextUtils.isEmpty(description)) {
            return name;
        }
        // The separator is one non-breaking space then a normal one.
        return toSpanned(context, name + spaces(2) + colorize(description, context.getResources().getColor(R.color.colorAppGrey)));
    }

    /**
     * The name in bold, followed by the number unless the name holds it already.
     */
    public static CharSequence formatVehicleName(Context context, String name, String number) {
        // contains is a substring test: name "Bus 12" with number "12" stays "Bus 12", and name
        // "Bus 120" with number "12" also keeps the name alone; name "Bus" gives "Bus 12".
        return toSpanned(context, bold(TextUtils.isEmpty(number) || name.contains(number) ? name : name + " " + number));
    }

    private static String openRelativeSizeTag(float scale) {
        // Scale becomes an integer percent, truncated: 1.1f gives 110, which openRelativeSize
        // divides back by 100.
        return "<span class=\"rltsz\" size=\"" + (int) (scale * 100) + "\">";
    }

    private static String encodeCp1250(String s) {
        // One byte per character; characters Cp1250 cannot map become the charset's replacement
        // byte.
        byte[] bytes = s.getBytes(Charset.forName("Cp1250"));
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // The mask makes the signed byte 0 to 255 before shifting, e.g. byte -24 becomes 232
            // and then U+F0E8; without it the result would fall below U+F000.
            sb.append(toTtFontChar(bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    private static String fontGlyphSpan(int position) {
        return wrapTtFont(Character.toString(toTtFontChar(position)));
    }

    // font states: 0 = none, 1 = timetable font, 2 = plain text
    private static int switchFontSpan(StringBuilder sb, int fontStateBefore, int fontStateAfter) {
        // Equal states emit nothing, so consecutive codes in the same font share one span.
        if (fontStateBefore == fontStateAfter) {
            return fontStateAfter;
        }

        switch (fontStateBefore) {
            case 0:
                break;

            case 1:
                // State 1 opened two spans, the relative size then the ttfont span, so two closing
                // tags are needed; states 0 and 2 opened none.
                sb.append("</span>").append("</span>");
                break;
        }

        switch (fontStateAfter) {
            case 0:
                break;

            case 1:
                sb.append(openRelativeSizeTag(1.1f))
                        .append("<span class=\"ttfont\">");
                break;

            case 2:
                break;

            default:
                // Only states 0, 1 and 2 are valid targets.
                throw new Exceptions.NotImplementedException();
        }

        return fontStateAfter;
    }

    private static String wrapTtFont(String text) {
        return "<span class=\"ttfont\">" + text + "</span>";
    }

    public static String ttFontEncoded(String text) {
        return wrapTtFont(encodeCp1250(text));
    }

    public static String fixedCodesText(ImmutableList<CrwsTrains.CrwsFixedCodeInfo> codes) {
        // An empty list gives an empty string, and no font tags are emitted.
        if (codes.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int fontState = 0;
        for (CrwsTrains.CrwsFixedCodeInfo fixedCode : codes) {
            int newFontState;
            String text = "";
            // Between codes this space and the one appended in the branch below normally give two
            // spaces; the first code gets neither because the builder is still empty.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
            if (!TextUtils.isEmpty(fixedCode.getTooltipText())) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                newFontState = 1;
                fontState = switchFontSpan(sb, fontState, newFontState);
                // Tooltip text takes precedence over plain text and is shown as timetable font
                // glyphs; plain text uses state 2, which adds no tags.
                text = encodeCp1250(fixedCode.getTooltipText());
            } else if (!TextUtils.isEmpty(fixedCode.getText())) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                newFontState = 2;
                fontState = switchFontSpan(sb, fontState, newFontState);
                text = fixedCode.getText();
            }
            if (text.length() > 0) {
                // Platform codes are coloured green; a code with neither text nor tooltip adds
                // only the separating space.
                sb.append(greenIf(text, fixedCode.isPlatform()));
            }
        }
        // Closes whatever font span is still open, so the result's span tags are balanced.
        switchFontSpan(sb, fontState, 0);
        return sb.toString();
    }

    public static String timetableIcon() {
        // A single glyph at position 248 of the timetable font, in its own ttfont span.
        return fontGlyphSpan(248);
    }

    // non-breaking spaces ending with a normal space
    public static String spaces(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            // The last one is a normal space, e.g. 2 gives a non-breaking space then a space; 0
            // gives "".
            sb.append(i == count - 1 ? ' ' : '\u00a0');
        }
        return sb.toString();
    }

    private static class CustomTagHandler implements Html.TagHandler {
        private final Context context;
        private final Html.TagHandler delegate;
        /**
         * One entry per open span tag, null for classes handled elsewhere, so each span end tag
         * pops the entry pushed by its own start tag.
         */
        private final Stack<IHtmlTagSpan> openSpans = new Stack<>();

        public CustomTagHandler(Context context, Html.TagHandler delegate) {
            this.context = context;
            this.delegate = delegate;
        }

        // last span of the given kind that is still open (marked at a single point)
        private Object findSpan(final Editable output, Class kind) {
            // Spans of the kind covering the whole output, in the order getSpans returns them.
            final Object[] spans = output.getSpans(0, output.length(), kind);

            if (spans.length == 0) {
                return null;
            }

            // Walks from the end and returns the first span still flagged SPAN_MARK_MARK, that is
            // opened but not closed; closed spans carry exclusive flags.
            for (int i = spans.length; i > 0; i--) {
                if (output.getSpanFlags(spans[i - 1]) == Spanned.SPAN_MARK_MARK) {
                    return spans[i - 1];
                }
            }
            return null;
        }

        private void closeRelativeSize(final Editable output) {
            final int len = output.length();
            final Object obj = findSpan(output, RelativeSizeSpan.class);
            // The open mark's position, where its tag started.
            final int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            // The span is set again from the mark to the current end only if text was added since;
            // e.g. mark 5 and length 9 give 5 to 9, while an empty span is dropped.
            if (where != len) {
                output.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private RelativeSizeSpan openRelativeSize(final Editable output, final Attributes attributes) {
            final int len = output.length();
            // The size attribute is an integer percent, e.g. 110 gives 1.1; a missing or
            // non-numeric value makes parseInt throw.
            RelativeSizeSpan span = new RelativeSizeSpan(Integer.parseInt(attributes.getValue("", "size")) / 100f);
            // A zero-length mark at the current end, flagged so findSpan can tell it is still
            // open.
            output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
            return span;
        }

        private void closeAbsoluteSize(final Editable output) {
            final int len = output.length();
            final Object obj = findSpan(output, AbsoluteSizeSpan.class);
            final int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            if (where != len) {
                output.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private AbsoluteSizeSpan openAbsoluteSize(final Editable output, final Attributes attributes) {
            final int len = output.length();
            // Here the size attribute is taken directly as pixels.
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(Integer.parseInt(attributes.getValue("", "size")));
            output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
            return span;
        }

        private void closeTypeface(final Editable output) {
            final int len = output.length();
            final Object obj = findSpan(output, CustomTypefaceSpan.class);
            final int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            if (where != len) {
                output.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private CustomTypefaceSpan openTypeface(final Editable output) {
            final int len = output.length();
            // Every ttfont span uses the cached timetable typeface.
            CustomTypefaceSpan span = new CustomTypefaceSpan("sans-serif", getTimetableTypeface(context));
            output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
            return span;
        }

        @Override
        public boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("span")) {
                String className = attributes.getValue("", "class");
                // Class names are matched case-insensitively, as is the tag name.
                if ("ttfont".equalsIgnoreCase(className)) {
                    openSpans.push(openTypeface(output));
                    return true;
                }
                if ("size".equalsIgnoreCase(className)) {
                    openSpans.push(openAbsoluteSize(output, attributes));
                    return true;
                }
                if ("rltsz".equalsIgnoreCase(className)) {
                    openSpans.push(openRelativeSize(output, attributes));
                    return true;
                }

                // keeps start and end tags paired for spans handled elsewhere
                openSpans.push(null);
                // Span classes not handled here go to the delegate; with no delegate the tag is
                // reported as unhandled.
                return delegate != null && delegate.handleStartTag(tag, attributes, output, xmlReader);

            } else {
                return delegate != null && delegate.handleStartTag(tag, attributes, output, xmlReader);
            }
        }

        @Override
        public boolean handleEndTag(String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("span")) {
                // The popped entry's type decides which closer runs.
                Object obj = openSpans.pop();
                if (obj instanceof CustomTypefaceSpan) {
                    closeTypeface(output);
                    return true;
                }
                if (obj instanceof AbsoluteSizeSpan) {
                    closeAbsoluteSize(output);
                    return true;
                }
                if (obj instanceof RelativeSizeSpan) {
                    closeRelativeSize(output);
                    return true;
                }

                // Any other non-null entry is rejected with an exception.
                if (obj != null) {
                    throw new RuntimeException();
                }

                return delegate != null && delegate.handleEndTag(tag, output, xmlReader);

            } else {
                return delegate != null && delegate.handleEndTag(tag, output, xmlReader);
            }

        }
    }

    public static CharSequence appendFixedCodes(Context context, String text, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> codes) {
        // With no codes the text is returned as is, without markup parsing.
        if (codes.size() == 0) {
            return text;
        }
        // Codes follow two spaces and are forced to black.
        return toSpanned(context, text
                + CustomHtml.spaces(2)
                + CustomHtml.colorize(CustomHtml.fixedCodesText(codes),
                context.getResources().getColor(R.color.colorAppBlack)));
    }

    public static CharSequence appendFixedCodesBoth(Context context, String text,
            ImmutableList<CrwsTrains.CrwsFixedCodeInfo> codes, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> railTacCodes) {
        // The text is returned unparsed only when both lists are empty.
        if (codes.size() == 0 && railTacCodes.size() == 0) {
            return text;
        }
        String autobusText = CustomHtml.fixedCodesText(codes);
        String railTacText = CustomHtml.fixedCodesText(railTacCodes);

        StringBuilder sb = new StringBuilder(text);
        if (autobusText.length() > 0) {
            sb.append(CustomHtml.spaces(2))
                    .append(autobusText);
        }

        if (railTacText.length() > 0) {
            // The second list follows one space in grey, while the first keeps the default colour.
            sb.append(" ")
                    .append(CustomHtml.colorize(railTacText, context.getResources().getColor(R.color.colorAppGrey)));
        }

        return toSpanned(context, sb.toString());
    }

    public static Spanned toSpanned(Context context, String source) {
        return toSpannedWithImages(context, source, null);
    }

    public static Spanned toSpannedWithHandler(Context context, String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // Newlines become BR tags so they turn into line breaks; each call builds a new handler,
        // so its span stack starts empty.
        return SpannedString.valueOf(Html.fromHtml(source.indexOf('\n') >= 0 ? source.replace("\n", "<BR />") : source, imageGetter, new CustomTagHandler(context, tagHandler)));
    }

    public static Spanned toSpannedWithImages(Context context, String source, Html.ImageGetter imageGetter) {
        return toSpannedWithHandler(context, source, imageGetter, null);
    }

    public static Typeface getTimetableTypeface(Context context) {
        if (typeface == null) {
            // The context is only used on the first call, when the font is loaded from the app's
            // assets.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Timetable.ttf");
        }

        return typeface;
    }
}
