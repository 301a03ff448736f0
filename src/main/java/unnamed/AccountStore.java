package unnamed;

/**
 * The settings of one service (content) of an account's settings store.
 */
public final class AccountStore {
    private final SettingsStore owner;
    private final short content;

    AccountStore(SettingsStore owner, short content) {
        this.owner = owner;
        this.content = content;
    }

    public Object lookup(int context, int property) {
        return owner.getValue(content, context, property);
    }

    public void dispatchChange(int context, int property, Object value, boolean last) {
        // The change carries this store's content, so callers give only context and property.
        owner.setValue(new DateRequest(content, context, property, value), last);
    }

    /** Sends this service's changed settings as part of the SETTING_SYNC task with this token. */
    public void sync(Object token) {
        Result r = owner.sync(content, token);
        // A failed sync is only logged. The caller gets no result and nothing is resent from here.
        if (!Result.isSuccess(r)) {
            Logger.notice("Settings of service " + content + " not sent: " + r);
        }
    }
}
