/*
 * Validates an HTML fragment against a Configuration by pulling tokens from a Lexer and keeping
 * open start tags on a stack. Start tags and self-closed tags must have allowed names and
 * acceptable attributes. End tags unwind the stack to their matching start tag, and text must sit
 * at top level or inside a tag that accepts text. The first violation is thrown as an
 * HtmlcheckerException with an error code and the token's text range, and returning normally means
 * the input passed. The configuration and stack are instance fields reset on each check, so one
 * instance must not run two checks at once.
 */
package ma.util.htmlchecker;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class HtmlChecker {
	
	private Configuration configuration;
	private Stack<Token> stack;

	
	public HtmlChecker() {
		super();
		stack = new Stack<Token>();
	}

	/**
	 * Runs the full check with the lexer in NormalMode.
	 */
	public void check(String in, Configuration config) throws HtmlcheckerException {
		try {
			this.check(in, config, Lexer.LexerMode.NormalMode);
		} catch (HtmlcheckerException e) {
			throw e;
		}
	}

	public void check(String in, Configuration conf, Lexer.LexerMode mode) throws HtmlcheckerException {

		Token token;
		configuration = conf;
		// Tags left open by an earlier, failed check do not count.
		stack.clear();
		Lexer lexer = new Lexer(in, mode);

		// A null token from Lexer.getToken marks the end of input.
		while ((token = lexer.getToken()) != null) {
			switch (token.getType()) {
			
			case StartTag:
			case StartEndTag:
				try {
					checkElementName(token);
					checkAttributes(token);
				} catch (HtmlcheckerException e) {
					throw e;
				}
				// Only StartTag tokens are pushed, because a self-closed tag never waits for an
				// end tag.
				if (token.getType() == Token.TokenType.StartTag) {
					stack.push(token);
				}

				// A self-closed form such as <b/> passes the name and attribute checks but is
				// refused unless the tag is flagged startEndTag.
				if (token.getType() == Token.TokenType.StartEndTag && !configuration.isStartEndTag(token.getElement())) {
					throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_STARTEND_TAG, token.getStarttext(), token.getEndtext());
				}
				break;

			case EndTag:
				try {
					checkElementName(token);
					checkAttributes(token);
				} catch (HtmlcheckerException e) {
					throw e;
				}
				// unwind the stack to the matching start tag, dropping single tags and deletable tags
				while (true) {
					if (stack.isEmpty()) {
						throw new HtmlcheckerException(HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, token.getStarttext(), token.getEndtext());
					} else {
						Token poppedToken = stack.pop();
						if (poppedToken.getElement().equals(token.getElement())) {
							break;
						}
						// A popped tag that is neither single nor deletable by this end tag means
						// the nesting is wrong. With the default configuration, "<ul><li>a</ul>"
						// pops li, which is single, and then matches ul. "<b><i></b>" pops i,
						// which is neither, and fails.
						if ((!configuration.isSingleTag(poppedToken.getElement()))
								&& !(configuration.hasCanDeleteTags(token.getElement()) && configuration.isCanDeleteTag(token.getElement(), poppedToken
										.getElement()))) {
							throw new HtmlcheckerException(HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, token.getStarttext(), token.getEndtext());
						}

					}
				}
				break;

			case TextNode:
				// Text at top level is accepted. Inside a tag, only the innermost open tag's
				// textNode flag counts, so text placed directly in ul or tr fails.
				if (!stack.isEmpty() && !configuration.isTextNode(stack.lastElement().getElement())) {
					throw new HtmlcheckerException(HtmlcheckerException.HTML_UNEXPECTED_TEXTNODE, token.getStarttext(), token.getEndtext());
				}
				break;
			}
		}

		// Leftover single tags, such as an unclosed li or p, are dropped at the end. The first
		// non-single tag found is reported as unclosed, with the range of its start tag.
		if (!stack.isEmpty()) {
			Token poppedToken;
			do {
				if (stack.isEmpty()) {
					return;
				}
				poppedToken = stack.pop();
			} while (configuration.isSingleTag(poppedToken.getElement()));
			throw new HtmlcheckerException(HtmlcheckerException.HTML_UNCLOSED_TAG, poppedToken.getStarttext(), poppedToken.getEndtext());
		}

	}


	/**
	 * For start and self-closed tags that need a parent, the top of the stack is popped while it
	 * is deletable by this tag or is a single tag, until a required parent shows up. For example,
	 * in "<table><tr><td>x<tr>" the second tr pops td and the earlier tr and stops at table. These
	 * pops change the stack that later end tags see.
	 */
	private void checkElementName(Token token) throws HtmlcheckerException {
		if (!configuration.isAllowed(token.getElement())) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_TAG, token.getStarttext(), token.getEndtext());
		}

		// End tags skip this step; their nesting is checked by the unwinding loop in check.
		if (configuration.hasRequiredTags(token.getElement()) && (token.getType() != Token.TokenType.EndTag)) {

			do {
				if (stack.isEmpty()) {
					throw new HtmlcheckerException(HtmlcheckerException.HTML_UNEXPECTED_TAG, token.getStarttext(), token.getEndtext());
				} else {
					if (configuration.isRequiredTag(token.getElement(), stack.lastElement().getElement())) {
						break;
					} else if (configuration.isCanDeleteTag(token.getElement(), stack.lastElement().getElement())) {
						stack.pop();
					} else if (!configuration.isSingleTag(stack.lastElement().getElement())) {
						throw new HtmlcheckerException(HtmlcheckerException.HTML_UNEXPECTED_TAG, token.getStarttext(), token.getEndtext());
					} else {
						stack.pop();
					}
				}
			} while (true);

		}
	}

	/**
	 * Refuses names that start with "on" in any case, names that start with "/", and names on the
	 * disabled list. The exception has no text range until checkAttributes sets one.
	 */
	private void checkAttributeName(String name) throws HtmlcheckerException {

		if (name.toLowerCase().startsWith("on")) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE);
		} else if (name.toLowerCase().startsWith("/")) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE);
		} else if (configuration.isDisabledAttr(name.toLowerCase())) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE);
		}
	}

	/**
	 * Normalizing first lets encoded or spaced forms match: "JaVa&#x09;Script:" decodes to
	 * "JaVa\tScript:", lower-cases and loses the tab to give "javascript:". Any value that begins
	 * with javascript is refused, even without a colon, while vbscript and data need their colon.
	 */
	private void checkAttributeValue(Object value) throws HtmlcheckerException {

		String strValue = (String)value;
		String normalized = normalizeAttributeValue(strValue);
		
		if (normalized.startsWith("javascript")) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE_VALUE);
		} else if (normalized.startsWith("vbscript:") || normalized.startsWith("data:")) {
			throw new HtmlcheckerException(HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE_VALUE);
		}
	}

	/**
	 * Decodes numeric references, then lower-cases, applies a few named entities and strips blanks
	 * and controls. Example: "java&#x09;script&#58;x" becomes "java\tscript:x", then
	 * "javascript:x".
	 */
	private static String normalizeAttributeValue(String value) {
		StringBuilder decoded = new StringBuilder();
		int n = value.length();
		int i = 0;
		while (i < n) {
			char c = value.charAt(i);
			// Only numeric references are decoded here. A "&#" with no digits after it, as in
			// "&#;" or "&#x", falls through and stays as literal text.
			if (c == '&' && i + 1 < n && value.charAt(i + 1) == '#') {
				int j = i + 2;
				int radix = 10;
				if (j < n && (value.charAt(j) == 'x' || value.charAt(j) == 'X')) {
					radix = 16;
					j++;
				}
				int start = j;
				int code = 0;
				// Digits stop once code passes MAX_CODE_POINT, so the int cannot overflow.
				// "&#99999999;" stops after seven digits, drops the invalid code and keeps "9;" as
				// text.
				while (j < n && Character.digit(value.charAt(j), radix) >= 0 && code <= Character.MAX_CODE_POINT) {
					code = code * radix + Character.digit(value.charAt(j), radix);
					j++;
				}
				if (j > start) {
					// The closing semicolon is optional, so "&#58x" decodes to ':' followed by
					// 'x'.
					if (j < n && value.charAt(j) == ';') {
						j++;
					}
					if (Character.isValidCodePoint(code)) {
						decoded.appendCodePoint(code);
					}
					i = j;
					continue;
				}
			}
			decoded.append(c);
			i++;
		}
		// This runs after lowercasing and decoding, so "&COLON;" and "&#38;colon;" both become
		// ':'.
		String lower = decoded.toString().toLowerCase().replace("&tab;", "").replace("&newline;", "").replace("&colon;", ":");
		StringBuilder out = new StringBuilder();
		for (int k = 0; k < lower.length(); k++) {
			char ch = lower.charAt(k);
			// Drops every char at or below space and any other ISO control, so spaces, tabs and
			// newlines inside a scheme name vanish.
			if (ch > ' ' && !Character.isISOControl(ch)) {
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Checks each attribute name and then its value in key-set order. The first failure gets this
	 * token's text range stamped on before it is rethrown.
	 */
	private void checkAttributes(Token token) throws HtmlcheckerException {
		if (token.hasAttributes()) {
			Set<String> allKeys = token.getKeySet();
			Iterator<String> it = allKeys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				try {
					checkAttributeName(key);
					checkAttributeValue(token.getAttrByName(key));
				} catch (HtmlcheckerException e) {
					e.setStarttext(token.getStarttext());
					e.setEndtext(token.getEndtext());
					throw e;
				}
			}
		}
	}
}
