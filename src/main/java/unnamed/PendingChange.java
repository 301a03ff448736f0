/*
 * Holds one change in a singly linked chain: a head entry followed by pending entries, where the
 * tail's status is what isLocked, isHidden, isPending and isComplete read. Setters record which
 * fields changed as bits in dirty, and setKey copies a key down the whole chain. complete and
 * completeForced drop the pending entries that a confirmation's lcc and rcc cover. The unforced
 * form folds the last covered entry into the head, and the forced form just unlinks the covered
 * entries.
 */
package unnamed;

public final class PendingChange {
	private static final Logger log = Logger.getInstance();

	private int sequence;
	private int revision;
	private ItemKey key; // key can be null
	private short mask;
	/**
	 * These are the change counters that completeUpTo compares: lcc throughout the walk, and rcc
	 * only against the first pending entry.
	 */
	private short lcc = 0;
	private short rcc = 0;
	protected ItemValue value; // value can be null
	/**
	 * The bits are key 1, value 2, sequence 4, lcc 16, rcc 32 and status 64.
	 */
	private byte dirty = 0;
	private short status;

	private PendingChange next;

	public PendingChange(int sequence, int revision, ItemKey key, ItemValue value, short mask) {
		this.sequence = sequence;
		this.revision = revision;
		this.key = key;
		this.value = value;
		this.mask = mask;
		lcc = 0;
		rcc = 0;
		status = 0;
		next = null;
	}

	private PendingChange(int sequence, int revision, ItemKey key, ItemValue value, short mask, short lcc, short rcc, short status) {
		this.sequence = sequence;
		this.revision = revision;
		this.key = key;
		this.value = value;
		this.mask = mask;
		this.lcc = lcc;
		this.rcc = rcc;
		this.status = status;
		next = null;
	}

	/**
	 * The copy starts with next null and dirty at 0, and it shares the same key and value
	 * references rather than cloning them.
	 */
	public final Object copy() {
		return new PendingChange(sequence, revision, key, value, mask, lcc, rcc, status);
	}

	private static boolean equalsNullable(Object o1, Object o2) {
		return o1 == o2 ? true : (o1 != null && o2 != null) ? o1.equals(o2) : false;
	}

	/**
	 * Compares every field except next and dirty, using equals for key and value and treating two
	 * nulls as equal.
	 */
	public final boolean sameAs(PendingChange other) {
		return other == null ? false
				: sequence == other.sequence && revision == other.revision && equalsNullable(key, other.key) && mask == other.mask && lcc == other.lcc && rcc == other.rcc && equalsNullable(value, other.value) && status == other.status ? true
						: false;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setSequence(int sequence) {
		if (sequence != this.sequence) {
			markDirty((byte) 4);
		}
		this.sequence = sequence;
	}

	public final int getRevision() {
		return revision;
	}

	public final ItemKey getKey() {
		return key;
	}

	public final void setKey(ItemKey key) {
		// Marks the key dirty when the new key differs or the old key was non-null, and the
		// recursion then sets the same key on every later entry.
		if ((key != null && !key.matches(this.key)) || this.key != null) {
			markDirty((byte) 1);
		}
		this.key = key;
		if (next != null) {
			next.setKey(key);
		}
	}

	public final short getMask() {
		return mask;
	}

	/**
	 * Increments before returning, so a fresh entry yields 1; past 32767 the short wraps to
	 * -32768.
	 */
	public final short nextLcc() {
		markDirty((byte) 16);
		this.lcc++;
		return lcc;
	}

	public final short getLcc() {
		return lcc;
	}

	public final void setLcc(short lcc) {
		if (lcc != this.lcc) {
			markDirty((byte) 16);
		}
		this.lcc = lcc;
	}

	public final short getRcc() {
		return rcc;
	}

	public final void setRcc(short rcc) {
		if (rcc != this.rcc) {
			markDirty((byte) 32);
		}
		this.rcc = rcc;
	}

	public final ItemValue getValue() {
		return value;
	}

	/**
	 * Returns the last entry's value, not this entry's.
	 */
	public final ItemValue getRootValue() {
		PendingChange pt = getTail();
		return pt.value;
	}

	public final void setValue(ItemValue value) {
		if ((value != null && !value.matches(this.value)) || this.value != null) {
			markDirty((byte) 2);
		}
		this.value = value;
	}

	public final short getStatus() {
		return status;
	}

	public final void addStatus(short status) {
		markDirty((byte) 64);
		this.status |= status;
	}

	public final void removeStatus(short status) {
		markDirty((byte) 64);
		this.status &= ~status;
	}

	/**
	 * Reads the tail's status, so a pending entry's bits take precedence over the head's.
	 */
	public final boolean isLocked() {
		PendingChange pt = getTail();

		if ((pt.status & 1) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isHidden() {
		PendingChange pt = getTail();

		if ((pt.status & 4) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isPending() {
		PendingChange pt = getTail();

		if ((pt.status & 0x10) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isHiddenOrPending() {
		if (isHidden() || isPending()) {
			return true;
		}

		return false;
	}

	public final boolean isComplete() {
		PendingChange pt = getTail();

		if ((pt.status & 0x20) != 0) {
			return true;
		}

		return false;
	}

	public final boolean hasNext() {
		if (next != null) {
			return true;
		}

		return false;
	}

	/**
	 * Appends at the end of the chain instead of replacing this entry's next, so entries already
	 * linked are kept.
	 */
	public final Result setNext(PendingChange next) {
		PendingChange tail = this.getTail();

		tail.next = next;

		return Result.OK;
	}

	public final PendingChange getNext() {
		return next;
	}

	public final void setRevision(int revision) {
		this.revision = revision;
	}

	public final PendingChange getTail() {
		PendingChange pt = this;

		while (pt.next != null) {
			pt = pt.next;
		}

		return pt;
	}

	/*
	 * Walks the pending list while its entries are covered by lcc; unless
	 * forced, the last walked entry is merged into this one and unlinked.
	 */
	private Result completeUpTo(short lcc, short rcc, boolean force) {
		PendingChange pt = this;
		PendingChange ptTemp = this.next;

		if (ptTemp == null) {
			Logger.warn("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
			return Result.IGNORED;
		}

		// Nothing is completed when the first pending entry is newer than the confirmation in
		// either counter.
		if (!(ptTemp.lcc <= lcc && ptTemp.rcc <= rcc)) {
			Logger.debug("Warning, pendingChangeComplete - (lcc: " + lcc + ", rcc: " + rcc + ") is older than first list entry (lcc: " + ptTemp.lcc + ", rcc: " + ptTemp.rcc + ")"
					+ " so nothing to complete, ignoring completion request");
			return Result.IGNORED;
		}

		short lccTemp = ptTemp.lcc;
		boolean broken = false;

		// Example: for this -> A(lcc 1) -> B(lcc 2) -> C(lcc 5) with lcc 3, the walk passes A and
		// B and stops at C. Each later step unlinks the previous entry and points this.next at the
		// current one.
		while (!broken) {
			// stop at the end of the list or at the first entry newer than lcc
			if (ptTemp == null || (lccTemp <= lcc && ptTemp.lcc > lcc)) {
				// In the unforced case this entry takes B's value, status and sequence, B is
				// unlinked, and this.next becomes C with C's own link cleared.
				if (!force) {
					// Update this PT with all attributes from the last walked PT
					PendingChange next = pt;

					setValue(next.value);
					status = 0;
					addStatus(next.status);

					setSequence(next.sequence);

					PendingChange previousNextNext = this.next;
					PendingChange previousNextSecure = (next != this.next) ? next : null;

					this.next = next.next;
					if (this.next != null) {
						this.next.next = null;
					}
					if (previousNextNext != null) {
						previousNextNext.next = null;
					}
					if (previousNextSecure != null) {
						previousNextSecure.next = null;
					}
					return Result.OK;
				}
				// The forced case drops the covered entries without merging them; it returns OK
				// when an uncovered entry remains and IGNORED when the walk ran off the end.
				broken = true;
			}

			if (pt != this) {
				pt.next = null;
				pt = null;
			}

			this.next = ptTemp;

			if (broken) {
				if (ptTemp != null) {
					return Result.OK;
				}
				continue;
			}

			pt = ptTemp;
			lccTemp = ptTemp.lcc;
			ptTemp = ptTemp.next;
		}

		return Result.IGNORED;
	}

	public final Result complete(short lcc, short rcc) {
		return completeUpTo(lcc, rcc, false);
	}

	public final Result completeForced(short lcc, short rcc) {
		return completeUpTo(lcc, rcc, true);
	}

	public final Result clearNext() {
		this.next = null;
		return Result.OK;
	}

	// records which fields were modified
	private void markDirty(byte operation) {
		dirty |= operation;
	}
}
