/*
 * Splits a text into lines that fit a pixel width, wrapping each '\n'-separated paragraph on its
 * own, and hands the lines out in order through a read cursor. setWidth rebuilds the list and
 * resets the cursor, so a width change restarts reading at the first line. The constructor wraps
 * at Integer.MAX_VALUE, which gives one line per paragraph.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Breaks a text into lines that fit a pixel width: at '\n', else at the last space that fits, else mid-word. */
public final class TextWrapper {

    private final String text;
    private final Font font;
    private final Vector lines = new Vector();
    private int next;

    public TextWrapper(String text, Font font) {
        this.text = text == null ? "" : text;
        this.font = font;
        setWidth(Integer.MAX_VALUE);
    }

    public void setWidth(int width) {
        lines.removeAllElements();
        next = 0;
        int start = 0;
        int len = text.length();
        // Uses <= so a trailing '\n' yields an empty last line: "a\n" gives "a" and "".
        while (start <= len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            wrap(text.substring(start, end), width);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
    }

    private void wrap(String para, int width) {
        // The length guard stops on a single character wider than the width, which is kept as a
        // line of its own instead of looping.
        while (font.stringWidth(para) > width && para.length() > 1) {
            int cut = para.length() - 1;
            // Shrinks the cut until the prefix fits, but never below 1, so each pass consumes at
            // least one character.
            while (cut > 1 && font.substringWidth(para, 0, cut) > width) {
                cut--;
            }
            int space = para.lastIndexOf(' ', cut);
            // A space at index 0 is not used as a break; when a space is used, it is dropped from
            // both lines.
            if (space > 0) {
                lines.addElement(para.substring(0, space));
                para = para.substring(space + 1);
            } else {
                lines.addElement(para.substring(0, cut));
                para = para.substring(cut);
            }
        }
        lines.addElement(para);
    }

    public int getLineCount() {
        return lines.size();
    }

    /** The next line (null past the end); peek leaves the position where it is. */
    public String nextLine(boolean peek) {
        if (next >= lines.size()) {
            return null;
        }
        String s = (String) lines.elementAt(next);
        if (!peek) {
            next++;
        }
        return s;
    }
}
