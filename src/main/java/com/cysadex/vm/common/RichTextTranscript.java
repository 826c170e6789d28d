package com.cysadex.vm.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;

/**
 * Renders a rich transcript (a message's RichTranscriptionText) with its low-confidence words
 * picked out.
 *
 * The markup is an XML fragment with no root element: the transcript text, with the words the
 * recogniser is unsure of inside <low>...</low>. Other elements (such as <name>) only group
 * text, which is kept unstyled. For example
 * <pre>Hi, it's <name>Sam Carter</name>. Call me <low>back</low> on 555-222-0101.</pre>
 * Low-confidence text gets the low-confidence colour and typeface style.
 */
public class RichTextTranscript
{
    private static final Logger sLog = new Logger("RichTextTranscript");

    private static final String ROOT = "transcript";
    private static final String LOW_CONFIDENCE = "low";

    /**
     * Both values are read while parsing, so set them before parseContainerless. Left at 0,
     * low-confidence text gets colour 0 (transparent) and the normal style.
     */
    private int mColorLowConfidence;
    private int mTypefaceStyle;
    private SpannableStringBuilder mText = new SpannableStringBuilder();

    public void setColorLowConfidence(int color)
    {
        mColorLowConfidence = color;
    }

    /** The android.graphics.Typeface style (e.g. Typeface.BOLD) for low-confidence words. */
    public void setTypefaceName(int typefaceStyle)
    {
        mTypefaceStyle = typefaceStyle;
    }

    /**
     * Parses the markup into the text returned by getAsSpannableStringBuilder. Returns false,
     * leaving that text empty, if it isn't well-formed XML once wrapped in a root element.
     */
    public boolean parseContainerless(String markup)
    {
        // Cleared first, so a failed parse leaves empty text rather than the previous transcript.
        mText = new SpannableStringBuilder();
        SpannableStringBuilder text = new SpannableStringBuilder();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // XML allows only one top-level element, so the rootless markup is wrapped. The
            // wrapper's own tags are ignored like any element other than <low>.
            parser.setInput(new StringReader("<" + ROOT + ">" + markup + "</" + ROOT + ">"));
            // Where each open <low> element started in the text.
            ArrayDeque<Integer> lowStarts = new ArrayDeque<Integer>();
            // parser.next() starts after START_DOCUMENT. The loop ends at END_DOCUMENT, or at the
            // first error it throws.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.TEXT)
                {
                    text.append(parser.getText());
                }
                else if (event == XmlPullParser.START_TAG && LOW_CONFIDENCE.equals(parser.getName()))
                {
                    // Text offsets are the span bounds, because only TEXT events add to the text.
                    lowStarts.push(text.length());
                }
                else if (event == XmlPullParser.END_TAG && LOW_CONFIDENCE.equals(parser.getName()))
                {
                    // A well-formed document closes only elements it opened, so the stack holds a
                    // matching start here.
                    int start = lowStarts.pop();
                    // A <low> inside another is already covered by the outer one's spans.
                    if (lowStarts.isEmpty() && text.length() > start)
                    {
                        markLowConfidence(text, start, text.length());
                    }
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // Text built so far is dropped, so mText stays empty.
            sLog.warn("Rich transcript not parsed: " + e);
            return false;
        }
        mText = text;
        return true;
    }

    public SpannableStringBuilder getAsSpannableStringBuilder()
    {
        return mText;
    }

    private void markLowConfidence(SpannableStringBuilder text, int start, int end)
    {
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span unstyled.
        text.setSpan(new ForegroundColorSpan(mColorLowConfidence), start, end,
                     Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(mTypefaceStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
