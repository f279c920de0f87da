/*
 * Turns li tags met during Html.fromHtml parsing into indented, bulleted paragraphs. An opening li
 * places zero-width marker spans at the current end of the text. The matching closing li appends a
 * newline, finds the latest marker of each kind and re-sets it over the range from the marker to
 * the end of the item.
 */
package se.evtetra.util;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    boolean first = true;
    boolean mFirstLi = true;
    private boolean mFirstTagClosed = false;
    private int mListItemPadding;
    private int mListItemBulletPadding;

    /**
     * Paddings are converted from dips to pixels once: an 8 dip leading margin and a 4 dip bullet
     * gap.
     */
    public ListTagHandler(Context context) {
        mListItemPadding = se.evrato.droidkit.util.Util.dipsToPixels(context, 8);
        mListItemBulletPadding = se.evrato.droidkit.util.Util.dipsToPixels(context, 4);
    }
    @Override
    public void handleTag(boolean opening, String tag, Editable output,
                          XMLReader xmlReader) {
        if (tag.equals("li") && !mFirstTagClosed) {

            // len is read before the closing newline is appended, so the end len+1 used below
            // covers that newline.
            int len = output.length();
            if (opening) {
                Log.d("SPAN", "Setting span on open tag: "+ tag);
                // SPAN_MARK_MARK flags these as placeholders; getLast only picks spans with
                // exactly that flag, so a span already re-set on close is never found again.
                output.setSpan(new LeadingMarginSpan.Standard(mListItemPadding), len, len, Spanned.SPAN_MARK_MARK);
                output.setSpan(new BulletSpan(mListItemBulletPadding), len, len, Spanned.SPAN_MARK_MARK);
            } else {
                mFirstTagClosed = false;
                Class classes[] = {LeadingMarginSpan.Standard.class, BulletSpan.class};
                output.append("\n");
                for (Class kind: classes) {
                    Object marker = getLast(output, kind);
                    int where = output.getSpanStart(marker);
                    Log.d("SPAN","Found span: "+ marker);

                    output.removeSpan(marker);

                    // An empty item (marker start equals len) gets no span; its marker was already
                    // removed above.
                    if (where != len && marker != null) {
                        Log.d("SPAN", "Setting span on close tag: " + tag + "; where: " + where + "; len: " + len + "; output: " + output.toString());
                        Object span;
                        if (kind == LeadingMarginSpan.Standard.class)
                            span = new LeadingMarginSpan.Standard(mListItemPadding);
                        else
                            span = new BulletSpan(mListItemBulletPadding);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from growing this
                        // item's span.
                        output.setSpan(marker, where, len+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    /**
     * Returns the last span of the given kind still flagged SPAN_MARK_MARK, scanning getSpans'
     * result from the end, or null if none.
     */
    private Object getLast(Editable text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);

        if (spans.length == 0) {
            return null;
        } else {
            // Example: three spans with only the middle one marked: i=3 fails the flag test, then
            // i=2 returns spans[1].
            for (int i = spans.length;i > 0; i--) {
                if(text.getSpanFlags(spans[i-1]) == Spannable.SPAN_MARK_MARK) {
                    return spans[i-1];
                }
            }
            return null;
        }
    }

}
