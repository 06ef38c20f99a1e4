import java.util.StringTokenizer;

/**
 * Class to do like StringTokenizer, except that tries to not
 * ignore null tokens.
 *
 */
public class NullStringTokenizer
	extends StringTokenizer {
	String tokens;
	// Set when a delimiter ends the string, so one empty field is still to come.
	boolean trailing = false;

	public NullStringTokenizer(String s, String tokens) {
		// Delimiters come back as tokens, so an empty field between two delimiters returns null.
		super(s, tokens, true);
		this.tokens = tokens;
	}

	public boolean hasMoreTokens() {
		return trailing || super.hasMoreTokens();
	}

	public String nextToken() {
		if (trailing) {
			trailing = false;
			return null;
		}
		String s = super.nextToken();
		if (tokens.indexOf(s) != -1) {
			s = null;
			trailing = !super.hasMoreTokens();
		} else {
			// Consumes the delimiter that follows a field.
			if (super.hasMoreTokens()) {
				String s2 = super.nextToken();
				if (tokens.indexOf(s2) == -1) {
					System.out.println("Impossible but " + s2 + " is a token");
				}
				trailing = !super.hasMoreTokens();
			}
		}
		return s;
	}
}
