/*
 * Carries a setting's content, context and property (passed to Z7Setting) plus a value and flags
 * that callers read and write directly. The constructors differ only in which of the two extras
 * they set.
 */
package unnamed;

/**
 * A setting together with its value and flags.
 */
public class DateRequest extends Z7Setting {

    public Object value;
    public short flags;

    public DateRequest(short content, int context, int property) {
        super(content, context, property);
    }

    public DateRequest(short content, int context, int property, Object value) {
        super(content, context, property);
        this.value = value;
    }

    public DateRequest(short content, int context, int property, Object value, short flags) {
        super(content, context, property);
        this.value = value;
        this.flags = flags;
    }
}
