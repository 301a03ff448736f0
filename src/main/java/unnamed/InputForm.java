package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The provisioning wizard's entry form (an lcdui Form), built from the data it is given: {"host", "port"} gives
 * item 1 host and item 2 port; {"phone", "editable"} gives item 2 the phone number. Item 0 is the prompt.
 * Commands: Next, and Back on the server step or Exit on the phone step.
 */
public class InputForm extends Form {

    public InputForm(CommandListener owner, Hashtable data) {
        super("E-post Direkt");
        // The presence of "phone" alone picks the phone step, whatever its value.
        if (data.containsKey("phone")) {
            append(new StringItem(null, "Ange telefonnumret till den h\u00e4r enheten."));
            // An empty item fills index 1, so the phone field is item 2, like the port.
            append(new StringItem(null, null));
            Boolean editable = (Boolean) data.get("editable");
            // Only an explicit false locks the field; a missing flag leaves it editable.
            int flags = editable != null && !editable.booleanValue() ? TextField.UNEDITABLE : 0;
            append(new TextField("Telefonnummer", (String) data.get("phone"), 32, TextField.PHONENUMBER | flags));
        } else {
            append(new StringItem(null, "Ange serverns adress och port."));
            append(new TextField("Server", (String) data.get("host"), 128, TextField.URL));
            Object port = data.get("port");
            // Five digits allow ports up to 65535. A missing port gives an empty field.
            append(new TextField("Port", port == null ? "" : port.toString(), 5, TextField.NUMERIC));
        }
        addCommand(Commands.next);
        addCommand(data.containsKey("phone") ? Commands.exit : Commands.back);
        setCommandListener(owner);
    }

    public String getFieldValue(int index) {
        Item item = get(index);
        // Any item that is not a TextField is taken as a StringItem; index 0 yields the prompt.
        return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
    }

    /** Sets the TextField constraints (kept UNEDITABLE flag) of the nth text field, counted from 1. */
    public void setInputMode(int constraints, int nth) {
        for (int i = 0; i < size(); i++) {
            // Counted from 1: nth 0, or a number beyond the fields, changes nothing.
            if (get(i) instanceof TextField && --nth == 0) {
                TextField f = (TextField) get(i);
                // Keeps UNEDITABLE from the old constraints, so a locked phone number stays
                // locked.
                f.setConstraints(constraints | (f.getConstraints() & TextField.UNEDITABLE));
                return;
            }
        }
    }
}
