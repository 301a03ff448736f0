package unnamed;

/**
 * The nickname field of the account-info page; the owning screen hears its edits.
 */
final class AccountNameField extends TextFieldItem {
    AccountNameField(ResultCallback owner, int width, String label, String text, int lines, int constraints, int inputType, boolean editable) {
        super(width, label, text, lines, constraints, inputType, editable);
        // The owning screen is set as listener here, so it hears each edit of the nickname.
        setListener(owner);
    }
}
