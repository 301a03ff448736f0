package unnamed;

/**
 * Phone numbers for dialling and SMS: keeps a leading '+' and the digits, drops spaces, dashes and brackets.
 */
public final class AddressFormatter {
	public static String format(String phone) {
		if (phone == null) return "";
		StringBuffer sb = new StringBuffer(phone.length());
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			// '+' is kept only as the first kept character, and '*' and '#' are kept too. "+46
			// (0)8-123" gives "+4608123".
			if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0) || c == '*' || c == '#') sb.append(c);
		}
		return sb.toString();
	}
}
