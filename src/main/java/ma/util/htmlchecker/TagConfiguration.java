/*
 * Holds one allowed tag's rules: whether it may be written self-closed, whether it may be left
 * unclosed, and whether it may hold text, plus the tags it needs as its immediate parent and the
 * open tags it may discard. Instances come either from Digester, through the no-argument
 * constructor and the String setters, or from Configuration.addTag, through the boolean
 * constructor.
 */
package ma.util.htmlchecker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TagConfiguration {
	private String name;
	private boolean startEndTag;
	private boolean singleTag;
	private boolean textNode;
	/**
	 * Both sets stay null until the first add, and null means the rule is absent, so
	 * hasRequiredTags turns true only after a required tag is added.
	 */
	private Set<String> canDeleteTags = null;
	private Set<String> requiredTags = null;

	/**
	 * Used by Digester: the name arrives later through setName, and all flags start false.
	 */
	public TagConfiguration() {
		this.startEndTag = false;
		this.singleTag = false;
		this.textNode = false;
	}

	public TagConfiguration(boolean startEndTag, boolean singleTag, boolean textNode) {
		super();
		this.startEndTag = startEndTag;
		this.singleTag = singleTag;
		this.textNode = textNode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setStartEndTag(boolean startEndTag) {
		this.startEndTag = startEndTag;
	}

	/**
	 * Digester passes body text here; only "true", in any case, gives true, and the same holds for
	 * the other String setters.
	 */
	public void setStartEndTag(String startEndTag) {
		this.setStartEndTag(new Boolean(startEndTag).booleanValue());
	}

	public void setSingleTag(boolean singleTag) {
		this.singleTag = singleTag;
	}

	public void setSingleTag(String singleTag) {
		this.setSingleTag(new Boolean(singleTag).booleanValue());
	}

	public void setTextNode(boolean textNode) {
		this.textNode = textNode;
	}

	public void setTextNode(String textNode) {
		this.setTextNode(new Boolean(textNode).booleanValue());
	}

	public boolean isCanDeleteTag(String tag) {
		return this.canDeleteTags == null ? false : this.canDeleteTags.contains(tag);
	}

	public boolean hasRequiredTags() {
		return this.requiredTags != null;
	}

	public boolean hasCanDeleteTags() {
		return this.canDeleteTags != null;
	}

	public boolean isRequiredTag(String tag) {
		return this.requiredTags == null ? false : this.requiredTags.contains(tag);
	}

	public void addToCanDeleteTags(String tag) {
		if (canDeleteTags == null) {
			canDeleteTags = new HashSet<String>();
		}
		canDeleteTags.add(tag);
	}

	public void addToRequiredTags(String tag) {
		if (requiredTags == null) {
			requiredTags = new HashSet<String>();
		}
		requiredTags.add(tag);
	}

	public boolean isStartEndTag() {
		return startEndTag;
	}

	public boolean isSingleTag() {
		return singleTag;
	}

	public boolean isTextNode() {
		return textNode;
	}

	/**
	 * Prints the flags, then any deletable and required tags, each followed by a comma, in HashSet
	 * order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("StartEndTag: " + startEndTag + " SingleTag: " + singleTag + " TextNode: " + textNode);

		if (this.canDeleteTags != null) {
			buf.append("\n CanDelete:");
			Iterator it = this.canDeleteTags.iterator();
			while (it.hasNext()) {
				buf.append(it.next() + ",");
			}
		}

		if (this.requiredTags != null) {
			buf.append("\n Require:");
			Iterator it = this.requiredTags.iterator();
			while (it.hasNext()) {
				buf.append(it.next() + ",");
			}
		}
		return buf.toString();
	}

}
