/*
 * A lexer token, which is a text node, a start tag, an end tag or a self-closed tag, with its
 * element name, optional attributes and the start and end offsets of its text in the input.
 * HtmlChecker reads the type and element to drive its stack and puts the offsets into errors.
 */
package ma.util.htmlchecker;

import java.util.Set;

public class Token
{

	public enum TokenType {
		TextNode, StartTag, EndTag, StartEndTag
	}


	protected String content;
	protected TokenType type;

	protected String element;

	/**
	 * Null until addAttributes is called. hasAttributes tests this, and getAttrByName,
	 * addAttribute and getKeySet need it set first.
	 */
	protected AttVal attributes;

	protected int starttext;
	protected int endtext;

	/**
	 * The no-argument form makes a text node with no element and a zero range.
	 */
	public Token() {
		this.type = TokenType.TextNode;
		this.element = null;
		this.attributes = null;
		this.starttext = 0;
		this.endtext = 0;
	}

	public Token(TokenType tokentype) {
		this.type = tokentype;
		this.element = null;
		this.attributes = null;
		this.starttext = 0;
		this.endtext = 0;
	}

	public Token(TokenType tokentype, String elementname) {
		this.type = tokentype;
		this.element = elementname;
		this.attributes = null;
		this.starttext = 0;
		this.endtext = 0;
	}

	public Token(TokenType tokentype, String elementname, int starttext, int endtext) {
		this.type = tokentype;
		this.element = elementname;
		this.attributes = null;
		this.starttext = starttext;
		this.endtext = endtext;
	}

	public String getElement() {
		return this.element;
	}

	public TokenType getType() {
		return this.type;
	}

	public int getStarttext() {
		return this.starttext;
	}

	public int getEndtext() {
		return this.endtext;
	}

	public Object getAttrByName(String attribute) {
		return this.attributes.getAttVal(attribute);
	}

	public boolean addAttribute(String attribute, String value) {
		return this.attributes.addAttVal(attribute, value);
	}

	public void addAttributes(AttVal atributes) {
		this.attributes = atributes;
	}

	public boolean hasAttributes() {
		return this.attributes != null;
	}

	public Set<String> getKeySet() {
		return this.attributes.getKeySet();
	}

	public boolean isElement() {
		return (this.type == TokenType.StartTag || this.type == TokenType.StartEndTag);
	}

}
