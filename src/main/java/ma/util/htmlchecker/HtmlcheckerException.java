/*
 * Reports a failed check with a numeric code from the constants below and the start and end
 * offsets of the offending text. HtmlChecker throws it either with a code and a token's range, or
 * with only a code and fills in the range later through the setters. The constructors that take no
 * code default to HTML_LEXER_ERROR.
 */
package ma.util.htmlchecker;

public class HtmlcheckerException extends Exception {

	
	public static final short HTML_OK = 0;
	public static final short HTML_LEXER_ERROR = 1;
	public static final short HTML_NOT_ALLOWED_TAG = 2;
	public static final short HTML_NOT_ALLOWED_STARTEND_TAG = 3;
	public static final short HTML_NOT_ALLOWED_ATTRIBUTE = 4;
	public static final short HTML_NOT_ALLOWED_ATTRIBUTE_VALUE = 5;
	public static final short HTML_UNEXPECTED_ENDTAG = 6;
	public static final short HTML_UNEXPECTED_TEXTNODE = 7;
	public static final short HTML_UNEXPECTED_TAG = 8;
	public static final short HTML_UNEXPECTED_TAG_TYPE = 9;
	public static final short LEXER_ERROR_BAD_TAG_NAME = 10;
	public static final short LEXER_ERROR_BAD_ATTR_NAME = 11;
	public static final short LEXER_ERROR_UNEXPECTED_END = 12;
	public static final short HTML_UNCLOSED_TAG = 13;
	
	/**
	 * The offsets stay 0 unless a constructor or the setters provide them.
	 */
	private short error;
	private int starttext;
	private int endtext;
	
	
	public HtmlcheckerException() {
		super();
		error = HtmlcheckerException.HTML_LEXER_ERROR;
		starttext = 0;
		endtext = 0;
	}

	public HtmlcheckerException(short _error) {
		super();
		error = _error;
		starttext = 0;
		endtext = 0;
	}
	
	public HtmlcheckerException(short _error, int _starttext, int _endtext) {
		super();
		error = _error;
		starttext = _starttext;
		endtext = _endtext;
	}
	
	/**
	 * Marks a lexer failure at one position by setting both start and end to it.
	 */
	public HtmlcheckerException(int counter) {
		super();
		error = HtmlcheckerException.HTML_LEXER_ERROR;
		starttext = counter;
		endtext = counter;
	}
	
	
	public short getError() {
		return error;
	}

	public int getStarttext() {
		return starttext;
	}

	public int getEndtext() {
		return endtext;
	}

	
	public void setStarttext(int _starttext) {
		starttext = _starttext;
	}
	
	public void setEndtext(int _endtext) {
		endtext = _endtext;
	}
		
}
