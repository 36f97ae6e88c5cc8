/*
 * Estimates how much of a string fits in a box of lines and returns {end offset of the fitting
 * text, lines used}. Each line takes as many characters as TextPaint.breakText fits in maxWidth,
 * then moves its end back to just after a space found within its last 8 characters so words are
 * not split.
 */
package unnamed;

import android.text.TextPaint;

public class TextMeasure {

    public static int[] measureLines(TextPaint textPaint, int lineHeight, String text, int maxWidth, int maxHeight) {
        final int[] result = new int[2];
        // E.g. maxHeight 50 and lineHeight 20 allow 2 lines; less than one line returns {0, 0}.
        final int maxLines = maxHeight / lineHeight;
        if (maxLines < 1)
            return result;
        int selectionStart = 0;
        int selectionEnd = textPaint.breakText(text, true, maxWidth, null);
        int lines = 1;
        final int textLength = text.length();
        while (lines < maxLines && selectionEnd < textLength) {
            for (int offset = selectionEnd; offset > (selectionEnd - 8) && offset >= 0; offset--)
                if (text.charAt(offset) == ' ') {
                    selectionEnd = offset + 1;
                    break;
                }
            TelveLiaLog.debug("MeasureText", text.substring(selectionStart, selectionEnd));
            selectionStart = selectionEnd;
            selectionEnd += textPaint.breakText(text.substring(selectionEnd), true, maxWidth, null);
            lines++;
        }
        for (int offset = selectionEnd - 1; selectionEnd < textLength && offset > (selectionEnd - 8) && offset > 0; offset--)
            if (text.charAt(offset) == ' ') {
                selectionEnd = offset + 1;
                break;
            }
        TelveLiaLog.debug("MeasureText", text.substring(selectionStart, selectionEnd));
        result[0] = selectionEnd;
        result[1] = lines;
        return result;
    }
}
