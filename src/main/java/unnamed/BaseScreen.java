package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text page. Subclasses may draw lineCount header rows above the text in paintContent; the cursor
 * (currentLine) runs over the header rows and then over the wrapped text lines.
 */
public class BaseScreen extends ScreenBase implements AttachTarget {

    /**
     * Header rows. Text line n has cursor position lineCount + n.
     */
    public int lineCount;
    public int currentLine;
    public int visibleLines;
    /**
     * Index of the text line at the bottom of the page; the page top is selectedLine - bodyRows +
     * 1.
     */
    public int selectedLine;
    public Viewport viewport;
    public ScrollState scrollState = new ScrollState();

    static final String MORE = "Mer information >>";

    private final boolean cursor;
    private String body = "";
    private final Vector lines = new Vector();
    /**
     * -1 forces a rewrap on the next paint; every text change sets it.
     */
    private int wrappedWidth = -1;
    /**
     * Rows per page from the last paint, used by the paging keys between paints.
     */
    private int bodyRows = 1;

    public BaseScreen(boolean cursor) {
        this.cursor = cursor;
    }

    public static void showText(String title, String text, Displayable back) {
        BaseScreen page = new BaseScreen(false);
        page.setTitle(title);
        page.setText(text, false);
        page.previous = back;
        page.addCommand(Commands.back);
        page.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(((ScreenBase) d).previous);
            }
        });
        display.setCurrent(page);
    }

    public void setText(String text, boolean append) {
        if (append) {
            appendText(text, false);
        } else {
            setBody(text, true);
        }
    }

    /** Replaces the text; reset puts the cursor back on the first text line. False when there is no text. */
    public boolean setBody(String text, boolean reset) {
        if (text == null) {
            return false;
        }
        body = text;
        wrappedWidth = -1;
        if (reset) {
            // The first text line, just after the header rows.
            currentLine = lineCount;
            selectedLine = 0;
        }
        refresh();
        return true;
    }

    /** Adds text at the end; dropLast first removes the last line (e.g. a "more" prompt). */
    public void appendText(String text, boolean dropLast) {
        if (dropLast) {
            // Cuts from the last newline on, so the newline goes too. Without a newline the whole
            // text is dropped.
            int cut = body.lastIndexOf('\n');
            body = cut < 0 ? "" : body.substring(0, cut);
        }
        body = body + text;
        wrappedWidth = -1;
        refresh();
    }

    private void wrap(int width) {
        if (width == wrappedWidth) {
            return;
        }
        wrappedWidth = width;
        lines.removeAllElements();
        TextWrapper w = new TextWrapper(body, font);
        w.setWidth(width);
        for (int i = w.getLineCount(); i > 0; i--) {
            lines.addElement(w.nextLine(false));
        }
    }

    int getBodyLineCount() {
        // Same width as paintBody uses, so the count matches the drawn lines.
        wrap(getWidth() - 8);
        return lines.size();
    }

    protected void paintView(Graphics g) {
        paintContent(g);
    }

    protected void paintContent(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getClientHeight());
        g.setColor(0);
        int lh = font.getHeight() + 2;
        visibleLines = getClientHeight() / lh;
        paintBody(g, 2, lh, getClientHeight());
    }

    /** Draws the text lines from y down to clientHeight, scrolled so that the cursor line is visible. */
    protected void paintBody(Graphics g, int y, int lineHeight, int clientHeight) {
        wrap(getWidth() - 8);
        bodyRows = Math.max(1, (clientHeight - y) / lineHeight);
        // A scroll request puts the cursor on the first text line and the page at the top.
        if (scrollState.requested) {
            scrollState.requested = false;
            currentLine = lineCount;
            selectedLine = bodyRows - 1;
        }
        // After the text shrank, the cursor is pulled back to the last text line, or to lineCount
        // when there is no text.
        if (currentLine > lineCount && currentLine - lineCount >= lines.size()) {
            currentLine = lineCount + Math.max(lines.size() - 1, 0);
        }
        int cur = currentLine - lineCount;
        // Keeps the cursor line on the page: the page moves down when the cursor is below it and
        // up when it is above.
        if (cursor && cur >= 0) {
            if (cur > selectedLine) {
                selectedLine = cur;
            } else if (cur < selectedLine - bodyRows + 1) {
                selectedLine = cur + bodyRows - 1;
            }
        }
        // Clamps to the range from the first page's bottom to the last line. With 30 lines and 10
        // rows the range is 9..29; a text shorter than a page stays at bodyRows - 1.
        selectedLine = Math.max(bodyRows - 1, Math.min(selectedLine, Math.max(lines.size() - 1, bodyRows - 1)));
        // While the cursor is on a header row, the text stays at its top.
        int top = currentLine < lineCount ? 0 : selectedLine - bodyRows + 1;
        g.setFont(font);
        for (int i = top; i < lines.size() && i < top + bodyRows; i++) {
            if (cursor && i == cur) {
                g.setColor(0xb4b4b4);
                g.fillRect(0, y, getWidth(), lineHeight);
            }
            g.setColor(0);
            g.drawString((String) lines.elementAt(i), 4, y + 1, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (lines.size() > bodyRows) {
            // The bar is sized by the shown share of the lines: 10 rows of 40 lines on 200 px
            // gives a bar 50 high, and it is never under 4 px.
            int barH = clientHeight * bodyRows / lines.size();
            int barY = clientHeight * top / lines.size();
            g.setColor(0x808080);
            g.fillRect(getWidth() - 3, barY, 3, Math.max(barH, 4));
        }
    }

    protected boolean handleKeyAction(int keyCode, int gameAction) {
        return handleGameKey(keyCode);
    }

    /** UP/DOWN move the cursor (or scroll a page); DOWN on a last "more" line asks for the rest of the text. */
    protected boolean handleGameKey(int keyCode) {
        int action = gameAction(keyCode);
        int last = lineCount + getBodyLineCount() - 1;
        if (action == UP) {
            if (!cursor) {
                // Without a cursor, UP and DOWN page by a whole page and keep currentLine on the
                // first text line.
                selectedLine = Math.max(bodyRows - 1, selectedLine - bodyRows);
                currentLine = lineCount;
            } else if (currentLine > 0) {
                currentLine--;
            }
            return true;
        }
        if (action == DOWN) {
            if (!cursor) {
                selectedLine = Math.min(Math.max(lines.size() - 1, bodyRows - 1), selectedLine + bodyRows);
                currentLine = lineCount;
            } else if (currentLine < last) {
                currentLine++;
            } else if (lines.size() > 0 && MORE.equals(lines.lastElement())) {
                loadRemainingChunks(lines.size());
            }
            return true;
        }
        return super.handleKeyAction(keyCode, action);
    }

    /**
     * Called when DOWN is pressed on the last line and that line is the "more" prompt: pages whose text arrives
     * in parts fetch the next part; a page that has no more drops the prompt.
     */
    protected void loadRemainingChunks(int currentCount) {
        appendText("", true);
    }

    /** A tap in the header rectangle (screen coordinates, as paintContent recorded it) picks that row. */
    protected void pointerPressed(int x, int y) {
        if (viewport != null && viewport.contains(x, y)) {
            // The tapped row is clamped to the header rows, then handled as FIRE on that row.
            currentLine = Math.min(lineCount - 1, Math.max(0, (y - viewport.y) / (font.getHeight() + 2)));
            handleGameKey(getKeyCode(FIRE));
            refresh();
        }
    }

    /** The answer to a dialog this page showed: it is closed and the page's dialog state cleared. */
    public void handleDialogResult(Command command, Alert alert) {
        // The dialog state is cleared before the alert is dismissed.
        dialogState = 0;
        dismissAlert(alert);
    }
}
