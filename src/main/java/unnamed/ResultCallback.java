package unnamed;

/**
 * Single-method callback; the meaning of code is up to the caller.
 */
public interface ResultCallback
{
    /**
     * Called back with the screen, the item concerned and a result code.
     */
    public void onResult( FormBase screen, FormItem item, int code );
}
