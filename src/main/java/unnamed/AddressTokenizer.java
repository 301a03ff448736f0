package unnamed;

/**
 * Splits a string at any of the delimiter characters; empty tokens between two delimiters are returned.
 */
public final class AddressTokenizer {
	private final String text;
	private final String delims;
	private int pos;

	public AddressTokenizer(String text, String delims) {
		this.text = text == null ? "" : text;
		this.delims = delims;
		// Empty text yields no tokens at all.
		this.pos = this.text.length() == 0 ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		// A trailing delimiter yields one more empty token: "a,b," gives "a", "b" and "".
		return pos >= 0 && pos <= text.length() && (pos < text.length() || isDelim(text.length() - 1));
	}

	public String nextToken() {
		int start = pos;
		int end = start;
		while (end < text.length() && !isDelim(end)) end++;
		pos = end < text.length() ? end + 1 : -1;
		return text.substring(start, end);
	}

	private boolean isDelim(int i) {
		return i >= 0 && delims.indexOf(text.charAt(i)) >= 0;
	}
}
