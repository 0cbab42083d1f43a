package ma.util.htmlchecker;

/**
 * Splits an HTML fragment into tokens for HtmlChecker: text between tags, start tags, self-closed
 * tags and end tags. Element names come out in lower case; attribute values keep their raw text
 * (without the quotes), and a bare attribute has the value "". Each token carries the position of
 * its first character and the position just after its last one.
 */
public class Lexer {

	public enum LexerMode {
		/** Whitespace-only text between tags is no text node. */
		NormalMode
	}

	private final String in;
	private final LexerMode mode;
	private int pos;

	public Lexer(String in, LexerMode mode) {
		this.in = in;
		this.mode = mode;
		this.pos = 0;
	}

	/**
	 * @return the next token, or null at the end of the input
	 */
	public Token getToken() throws HtmlcheckerException {
		while (pos < in.length()) {
			int start = pos;
			if (in.charAt(pos) == '<') {
				return readTag();
			}
			while (pos < in.length() && in.charAt(pos) != '<') {
				pos++;
			}
			if (mode != LexerMode.NormalMode || in.substring(start, pos).trim().length() > 0) {
				return new Token(Token.TokenType.TextNode, null, start, pos);
			}
		}
		return null;
	}

	private Token readTag() throws HtmlcheckerException {
		int start = pos++;
		boolean endTag = pos < in.length() && in.charAt(pos) == '/';
		if (endTag) {
			pos++;
		}
		int nameStart = pos;
		while (pos < in.length() && Character.isLetterOrDigit(in.charAt(pos))) {
			pos++;
		}
		if (pos == in.length()) {
			throw new HtmlcheckerException(HtmlcheckerException.LEXER_ERROR_UNEXPECTED_END, start, pos);
		}
		if (pos == nameStart || !Character.isLetter(in.charAt(nameStart))) {
			throw new HtmlcheckerException(HtmlcheckerException.LEXER_ERROR_BAD_TAG_NAME, start, pos);
		}
		String element = in.substring(nameStart, pos).toLowerCase();
		AttVal attributes = new AttVal();
		boolean hasAttributes = false;
		while (true) {
			skipWhiteSpace(start);
			char c = in.charAt(pos);
			if (c == '>') {
				pos++;
				return token(endTag ? Token.TokenType.EndTag : Token.TokenType.StartTag, element, start, hasAttributes ? attributes : null);
			}
			if (c == '/' && pos + 1 < in.length() && in.charAt(pos + 1) == '>') {
				pos += 2;
				return token(Token.TokenType.StartEndTag, element, start, hasAttributes ? attributes : null);
			}
			attributes.addAttVal(readAttributeName(start), readAttributeValue(start));
			hasAttributes = true;
		}
	}

	private Token token(Token.TokenType type, String element, int start, AttVal attributes) {
		Token token = new Token(type, element, start, pos);
		if (attributes != null) {
			token.addAttributes(attributes);
		}
		return token;
	}

	private String readAttributeName(int start) throws HtmlcheckerException {
		int nameStart = pos;
		while (pos < in.length() && isNameChar(in.charAt(pos), pos == nameStart)) {
			pos++;
		}
		if (pos == nameStart) {
			throw new HtmlcheckerException(HtmlcheckerException.LEXER_ERROR_BAD_ATTR_NAME, start, pos);
		}
		return in.substring(nameStart, pos);
	}

	/**
	 * Any character but white space, quotes, '<', '=' and '>' makes a name; '/' only starts one
	 * when it does not close the tag.
	 */
	private static boolean isNameChar(char c, boolean first) {
		return !Character.isWhitespace(c) && "\"'<=>".indexOf(c) < 0 && (first || c != '/');
	}

	private String readAttributeValue(int start) throws HtmlcheckerException {
		skipWhiteSpace(start);
		if (in.charAt(pos) != '=') {
			return "";
		}
		pos++;
		skipWhiteSpace(start);
		char quote = in.charAt(pos);
		if (quote == '"' || quote == '\'') {
			int end = in.indexOf(quote, pos + 1);
			if (end < 0) {
				throw new HtmlcheckerException(HtmlcheckerException.LEXER_ERROR_UNEXPECTED_END, start, in.length());
			}
			String value = in.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}
		int valueStart = pos;
		while (pos < in.length() && !Character.isWhitespace(in.charAt(pos)) && in.charAt(pos) != '>') {
			pos++;
		}
		return in.substring(valueStart, pos);
	}

	/** Skips white space inside a tag, which must go on. */
	private void skipWhiteSpace(int start) throws HtmlcheckerException {
		while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) {
			pos++;
		}
		if (pos == in.length()) {
			throw new HtmlcheckerException(HtmlcheckerException.LEXER_ERROR_UNEXPECTED_END, start, pos);
		}
	}
}
