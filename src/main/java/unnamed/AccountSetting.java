package unnamed;

/**
 * A service's settings record of an account, stored in store (8, 0) under the handle the account
 * keeps for the service.
 */
public abstract class AccountSetting implements Streamable {
    /** The service (content id) these settings belong to. */
    public abstract short getKey();
}
