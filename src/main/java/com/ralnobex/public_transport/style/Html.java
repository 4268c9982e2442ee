package com.ralnobex.public_transport.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;

/**
 * HTML to styled text, as android.text.Html makes it, except that the TagHandler is asked first
 * about every start and end tag and is given the tag's attributes. That way it can handle tags
 * Html knows itself, such as span. Html itself styles b, strong, i, em, u, font color and br.
 */
public class Html {

    /**
     * No caller gives one, so img adds nothing.
     */
    public interface ImageGetter {
    }

    public interface TagHandler {
        /**
         * @return True when the handler took the tag, so Html does nothing with it.
         */
        boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader);

        boolean handleEndTag(String tag, Editable output, XMLReader xmlReader);
    }

    public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
        Parser parser = new Parser();
        Converter converter = new Converter(parser, tagHandler);
        try {
            parser.setProperty(Parser.schemaProperty, new HTMLSchema());
            parser.setContentHandler(converter);
            parser.parse(new InputSource(new StringReader(source)));
        } catch (Exception e) {
            // tagsoup reads any text; only a reader failure can end here
            throw new RuntimeException(e);
        }
        return converter.output;
    }

    private static class Converter extends DefaultHandler {
        private final XMLReader reader;
        private final TagHandler tagHandler;
        private final SpannableStringBuilder output = new SpannableStringBuilder();
        /**
         * Open elements that Html styles: tag, start and the span to set at the end.
         */
        private final ArrayDeque<Object[]> open = new ArrayDeque<>();

        Converter(XMLReader reader, TagHandler tagHandler) {
            this.reader = reader;
            this.tagHandler = tagHandler;
        }

        @Override
        public void startElement(String uri, String tag, String qName, Attributes attributes) {
            if (tagHandler != null && tagHandler.handleStartTag(tag, attributes, output, reader))
                return;
            Object span = null;
            if (tag.equalsIgnoreCase("br")) {
                output.append('\n');
            } else if (tag.equalsIgnoreCase("b") || tag.equalsIgnoreCase("strong")) {
                span = new StyleSpan(Typeface.BOLD);
            } else if (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("em")) {
                span = new StyleSpan(Typeface.ITALIC);
            } else if (tag.equalsIgnoreCase("u")) {
                span = new UnderlineSpan();
            } else if (tag.equalsIgnoreCase("font") && attributes.getValue("", "color") != null) {
                try {
                    span = new ForegroundColorSpan(Color.parseColor(attributes.getValue("", "color")));
                } catch (IllegalArgumentException e) {
                    // a colour the platform cannot read leaves the text unstyled
                }
            }
            if (span != null)
                open.push(new Object[]{tag, output.length(), span});
        }

        @Override
        public void endElement(String uri, String tag, String qName) {
            if (tagHandler != null && tagHandler.handleEndTag(tag, output, reader))
                return;
            if (!open.isEmpty() && ((String) open.peek()[0]).equalsIgnoreCase(tag)) {
                Object[] element = open.pop();
                int start = (Integer) element[1];
                if (start != output.length())
                    output.setSpan(element[2], start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Runs of spaces and line breaks become one space, as in a browser.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                if (c == ' ' || c == '\n') {
                    int len = output.length();
                    char previous = len == 0 ? '\n' : output.charAt(len - 1);
                    if (previous != ' ' && previous != '\n')
                        output.append(' ');
                } else {
                    output.append(c);
                }
            }
        }
    }
}
