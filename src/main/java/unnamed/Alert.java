/*
 * Holds the state of one modal popup: its text, soft-key commands, the option toggle of types 4
 * and 8, and its listeners. ScreenBase paints it through paint and forwards keys to keyPressed.
 * FIRE and soft keys end in select, which hands the chosen command to the result listener and then
 * to the target, or dismisses. Most changes to what is shown call ScreenBase.update to repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The program's own modal popup, drawn by ScreenBase over the current screen. Types below 128 are questions
 * (yes/no; 4 and 8 also offer "do not ask again"), 128 is a wait note without commands, 256 a wait note with Cancel,
 * the rest (512 info, 4096 error, 8192, 16384 ...) are notes with OK.
 */
public class Alert {

    public String text;
    public int type;
    public short level;
    public Command okCommand;
    public Command cancelCommand;
    public int selectedOption;

    boolean open;
    boolean needsAnswer;
    private boolean active = true;
    private final int taskId;
    private Object payload;
    private AttachTarget target;
    private ResultListener resultListener;

    public Alert(String text, int type) {
        this(text, type, 0);
    }

    /**
     * Chains to the int constructor with task id 0, so an alert made with a payload has task id 0.
     */
    public Alert(String text, int type, Object payload) {
        this(text, type, 0);
        this.payload = payload;
    }

    public Alert(String text, int type, int taskId) {
        this.text = text;
        this.type = type;
        this.taskId = taskId;
        if (type < 128) {
            okCommand = Commands.yes;
            cancelCommand = Commands.no;
            // Only type 1 needs an answer, which makes select fall back to ScreenBase.appTarget
            // when no target is set.
            needsAnswer = type == 1;
        } else if (type == 256) {
            cancelCommand = Commands.cancel;
        } else if (type != 128) {
            okCommand = Commands.ok;
        }
    }

    public void setText(String text) {
        this.text = text;
        ScreenBase.update();
    }

    public void setCommands(Command ok, Command cancel) {
        okCommand = ok;
        cancelCommand = cancel;
        if (open) {
            ScreenBase.update();
        }
    }

    public void setListener(AttachTarget target) {
        this.target = target;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        ScreenBase.update();
    }

    public boolean isOpen() {
        return open;
    }

    public void dismiss() {
        ScreenBase.dismissAlert(this);
    }

    boolean hasOption() {
        return type == 4 || type == 8;
    }

    /** True when the "do not ask again" option of a confirmation is ticked. */
    public boolean isConfirmed() {
        return hasOption() && selectedOption == 1;
    }

    /**
     * Records the ticked option in the confirmation setting (0/0/-1, where SettingsStore.get reads it): confirmations
     * are answered with OK until "Återställ bekräftelsedialogrutan" sets it back to 0.
     */
    public void confirm() {
        // The value goes to the service handler of the account that rules the app. It goes to the
        // default settings instead when settings are not loaded yet or that account has no
        // handler.
        Account a = AccountManager.settings == null ? null : AccountManager.getServiceManager();
        (a != null && a.serviceHandler != null ? a.serviceHandler : DefaultSettings.getInstance())
                .setValue(new DateRequest((short) 0, 0, -1, new Integer(1)), true);
        selectedOption = 0;
    }

    /** What a soft key or FIRE does: the result listener first, then the target; with no target it closes. */
    public void select(Command c) {
        // While setActive(false) is in force, soft keys and FIRE are ignored.
        if (!active) {
            return;
        }
        if (resultListener != null) {
            // The listener gets the alert's level and whether the chosen command was okCommand;
            // any other command counts as no.
            resultListener.handleAlert(level, c == okCommand);
        }
        AttachTarget t = target;
        if (t == null && needsAnswer) {
            t = ScreenBase.appTarget;
        }
        if (t != null) {
            t.handleDialogResult(c, this);
        } else {
            dismiss();
        }
    }

    void keyPressed(int gameAction) {
        if (!active) {
            return;
        }
        if (hasOption() && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
            // LEFT and RIGHT flip the option between 0 and 1.
            selectedOption = 1 - selectedOption;
            ScreenBase.update();
        } else if (gameAction == Canvas.FIRE) {
            // FIRE picks OK when there is one, else Cancel. A type 128 wait note has neither, so
            // FIRE does nothing.
            Command c = okCommand != null ? okCommand : cancelCommand;
            if (c != null) {
                select(c);
            }
        }
    }

    void paint(Graphics g, int w, int h) {
        Font f = Font.getDefaultFont();
        int lh = f.getHeight();
        int bw = w - 16;
        TextWrapper lines = new TextWrapper(text == null ? "" : text, f);
        lines.setWidth(bw - 8);
        int rows = lines.getLineCount() + (hasOption() ? 1 : 0);
        // The box fits the wrapped lines plus the option row, capped at the screen height less 8.
        // For example, 3 lines of height 14 with the option give 4*14+8 = 64 pixels.
        int bh = Math.min(rows * lh + 8, h - 8);
        int x = 8;
        // The box sits 4 pixels above the bottom edge, 8 pixels in from each side.
        int y = h - bh - 4;
        g.setColor(0xf0f0f0);
        g.fillRect(x, y, bw, bh);
        // Types 4096 and above get a red border, the rest blue.
        g.setColor(type >= 4096 ? 0xc00000 : 0x003c78);
        g.drawRect(x, y, bw - 1, bh - 1);
        g.setColor(0);
        g.setFont(f);
        int ty = y + 4;
        // Lines are drawn only while they fit, so text past the capped height is left out.
        for (int i = lines.getLineCount(); i > 0 && ty + lh <= y + bh; i--) {
            g.drawString(lines.nextLine(false), x + 4, ty, Graphics.TOP | Graphics.LEFT);
            ty += lh;
        }
        if (hasOption() && ty + lh <= y + bh) {
            g.drawRect(x + 4, ty + 2, lh - 5, lh - 5);
            if (selectedOption == 1) {
                g.drawLine(x + 5, ty + 3, x + lh - 2, ty + lh - 4);
                g.drawLine(x + lh - 2, ty + 3, x + 5, ty + lh - 4);
            }
            g.drawString("Fr\u00e5ga inte igen", x + lh + 2, ty, Graphics.TOP | Graphics.LEFT);
        }
    }
}
