package unnamed;

/**
 * A <code>RecurringEventDigest</code> describes one occurrence of a
 * recurring event, identified by the event id and its recurrence id.
 */
public final class RecurringEventDigest extends EventDigest {

	/** Used to distinguish various instances within a repeating event. */
	final long recurrenceTime;

	/**
	 * Create a new <tt>RecurringEventDigest</tt> with given start,
	 * having given <tt>subject</tt>, <tt>end</tt>, <tt>nativeId</tt>
	 * and <tt>recurrenceTime</tt>.
	 */
	RecurringEventDigest( long start, long end, String subject, int nativeId, long recurrenceTime ) {
		// recurrenceTime tells apart occurrences that share one event id.
		super( start, end, subject, nativeId );
		this.recurrenceTime = recurrenceTime;
	}

	/**
	 * Create a new <tt>RecurringEventDigest</tt> wrapping <tt>msg</tt> having given
	 * recurrence id.
	 */
	RecurringEventDigest( Message msg, int nativeId, long recurrenceTime ) {
		super( msg, nativeId );
		this.recurrenceTime = recurrenceTime;
	}

	/**
	 * Determine if the specified object is equal to this <code>RecurringEventDigest</code>. Two
	 * <code>RecurringEventDigest</code> instances are equal iff they have the same
	 * event id and the same recurrence id.
	 * 
	 * @return true if and only if the specified object is non-null and is a <code>RecurringEventDigest</code> referencing the same
	 *         occurrence of the same event as this instance.
	 */
	public final boolean equals( Object obj ) {
		boolean res = true;
		// Only the event id and the recurrence id are compared; subject, timestamp and status are
		// ignored.
		if ( obj == null || !( obj instanceof RecurringEventDigest ) ) {
			res = false;
		} else {
			if ( super.nativeId != ( ( RecurringEventDigest ) obj ).nativeId
			 || recurrenceTime != ( ( RecurringEventDigest )obj ).recurrenceTime ) {
				res = false;
			}
		}
		return ( res );
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer( "RecurringEventDigest[" );
		appendDetails( buf ).append( ']' );
		return buf.toString();
	}

	// Helper
	protected final StringBuffer appendDetails( StringBuffer buf ) {
		super.appendDetails( buf );
		buf.append( ", recurrenceTime: " ).append( recurrenceTime );
		return ( buf );
	}

}
