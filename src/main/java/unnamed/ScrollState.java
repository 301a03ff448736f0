package unnamed;

/**
 * Set when the user asked to stop a running scroll/load; the text viewer reads and clears it.
 */
public final class ScrollState {
	/**
	 * true only from a stop request until the viewer next checks and clears it.
	 */
	public boolean requested;
}
