/*
 * Describes which HTML tags and attributes the checker accepts, built either from an XML file with
 * Commons Digester or in code by defaultConfiguration. Each allowed tag name maps to a
 * TagConfiguration that carries its flags and its sets of required parent tags and deletable tags.
 * HtmlChecker reads all of this through the is/has methods. A tag must be added before its
 * required or deletable tags are attached, because those calls look the tag up by name. Names are
 * matched exactly as they were stored.
 */
package ma.util.htmlchecker;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester.Digester;

public class Configuration {

	private Map<String, TagConfiguration> allowedTags;
	private Set<String> disabledAttr;

	/**
	 * Digester creates a Configuration at the root element and a TagConfiguration for each
	 * allowedtags/tag element, fills the tag's fields from the text of its child elements, and
	 * then hands the finished tag to addTag. Any parse or I/O error is rethrown unchanged.
	 */
	public static Configuration readConfiguration(String filename) throws Exception {
		try {
			Digester digester = new Digester();

			digester.setValidating(false);
			// do not resolve external entities from the configuration file
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			digester.addObjectCreate("configuration", "ma.util.htmlchecker.Configuration");

			digester.addObjectCreate("configuration/allowedtags/tag", "ma.util.htmlchecker.TagConfiguration");
			digester.addBeanPropertySetter("configuration/allowedtags/tag/name", "name");
			// Body text such as "true" arrives as a String, and TagConfiguration's String setters
			// turn it into a boolean, so any other text means false.
			digester.addBeanPropertySetter("configuration/allowedtags/tag/startendtag", "startEndTag");
			digester.addBeanPropertySetter("configuration/allowedtags/tag/singletag", "singleTag");
			digester.addBeanPropertySetter("configuration/allowedtags/tag/textnode", "textNode");

			// Each requiredtag element calls addToRequiredTags on the TagConfiguration at the top
			// of the Digester stack, passing the text of its name child.
			digester.addCallMethod("configuration/allowedtags/tag/requiredtags/requiredtag", "addToRequiredTags", 1);
			digester.addCallParam("configuration/allowedtags/tag/requiredtags/requiredtag/name", 0);

			digester.addCallMethod("configuration/allowedtags/tag/deletetags/deletetag", "addToCanDeleteTags", 1);
			digester.addCallParam("configuration/allowedtags/tag/deletetags/deletetag/name", 0);

			// When the tag element ends, the TagConfiguration is passed to addTag on the
			// Configuration beneath it, keyed by the name it received.
			digester.addSetNext("configuration/allowedtags/tag", "addTag");

			// At this point the Configuration is the top of the stack, so each disabledattr name
			// goes straight into its disabled set.
			digester.addCallMethod("configuration/disabledattrs/disabledattr", "addDisabledAttr", 1);
			digester.addCallParam("configuration/disabledattrs/disabledattr/name", 0);

			File input = new File(filename);
			return (Configuration) digester.parse(input);
		} catch (Exception exc) {
			throw exc;
		}
	}

	/**
	 * Flags are passed in the order startEndTag, singleTag, textNode. Inline and heading tags
	 * accept text but must be closed explicitly. p, br, hr and img may be written self-closed and
	 * count as single tags, so a missing end tag for them is tolerated.
	 */
	public static Configuration defaultConfiguration() {
		Configuration configuration = new Configuration();

		configuration.addTag("b", false, false, true);
		configuration.addTag("i", false, false, true);
		configuration.addTag("strike", false, false, true);
		configuration.addTag("tt", false, false, true);
		configuration.addTag("strong", false, false, true);
		configuration.addTag("big", false, false, true);
		configuration.addTag("small", false, false, true);
		configuration.addTag("s", false, false, true);
		configuration.addTag("blockquote", false, false, true);
		configuration.addTag("font", false, false, true);
		configuration.addTag("pre", false, false, true);
		configuration.addTag("code", false, false, true);
		configuration.addTag("center", false, false, true);
		configuration.addTag("cite", false, false, true);
		configuration.addTag("block", false, false, true);
		configuration.addTag("a", false, false, true);
		configuration.addTag("sup", false, false, true);
		configuration.addTag("sub", false, false, true);
		configuration.addTag("em", false, false, true);
		configuration.addTag("u", false, false, true);

		configuration.addTag("h1", false, false, true);
		configuration.addTag("h2", false, false, true);
		configuration.addTag("h3", false, false, true);
		configuration.addTag("h4", false, false, true);
		configuration.addTag("h5", false, false, true);
		configuration.addTag("h6", false, false, true);

		configuration.addTag("div", false, false, true);
		configuration.addTag("span", false, false, true);

		configuration.addTag("p", true, true, true);
		configuration.addTag("br", true, true, true);
		configuration.addTag("hr", true, true, true);
		configuration.addTag("img", true, true, true);

		// Lists take no text directly. li needs an ol or ul as its immediate open parent and may
		// be left unclosed, and a new li pops an open li that sits above its list.
		configuration.addTag("ol", false, false, false);
		configuration.addTag("ul", false, false, false);
		configuration.addTag("li", false, true, true);
		configuration.addToRequiredTags("li", "ol");
		configuration.addToRequiredTags("li", "ul");
		configuration.addToCanDeleteTags("li", "li");

		// tr must sit in a table, and td or th in a tr. A new tr pops an open td or tr, and a new
		// td pops an open td. End tags for table or tr may unwind open tr and td entries.
		configuration.addTag("table", false, false, false);
		configuration.addTag("tr", false, false, false);
		configuration.addTag("th", false, false, true);
		configuration.addTag("td", false, false, true);

		configuration.addToRequiredTags("tr", "table");
		configuration.addToRequiredTags("td", "tr");
		configuration.addToRequiredTags("th", "tr");
		configuration.addToCanDeleteTags("tr", "td");
		configuration.addToCanDeleteTags("tr", "tr");
		configuration.addToCanDeleteTags("td", "td");
		configuration.addToCanDeleteTags("table", "tr");
		configuration.addToCanDeleteTags("table", "td");

		// The checker lower-cases attribute names before this lookup, so entries must be lower
		// case to ever match.
		configuration.addDisabledAttr("id");
		configuration.addDisabledAttr("name");
		configuration.addDisabledAttr("style");

		return configuration;
	}

	public Configuration() {
		super();
		this.allowedTags = new HashMap<String, TagConfiguration>();
		this.disabledAttr = new HashSet<String>();
	}

	public void addDisabledAttr(String name) {
		disabledAttr.add(name);
	}

	public boolean isDisabledAttr(String name) {
		return disabledAttr.contains(name);
	}

	public void addTag(TagConfiguration tagConfiguration) {
		this.allowedTags.put(tagConfiguration.getName(), tagConfiguration);
	}

	/**
	 * Replaces any earlier entry of the same name, which drops that entry's required and deletable
	 * sets.
	 */
	public void addTag(String name, boolean startEndTag, boolean singleTag, boolean textNode) {
		this.allowedTags.put(name, new TagConfiguration(startEndTag, singleTag, textNode));
	}

	/**
	 * Any string other than "true", in any case, becomes false.
	 */
	public void addTag(String name, String startEndTag, String singleTag, String textNode) {
		addTag(name, new Boolean(startEndTag).booleanValue(), new Boolean(singleTag).booleanValue(), new Boolean(textNode).booleanValue());
	}

	/**
	 * The tag must already be added; an unknown name makes get return null, and the call then
	 * throws NullPointerException.
	 */
	public void addToCanDeleteTags(String name, String tag) {
		this.allowedTags.get(name).addToCanDeleteTags(tag);
	}

	public void addToRequiredTags(String name, String tag) {
		this.allowedTags.get(name).addToRequiredTags(tag);
	}

	/**
	 * Checks allowedTags first, so an unknown name gives false. isCanDeleteTag, isRequiredTag and
	 * the flag getters below have no such check and expect an allowed name.
	 */
	public boolean hasCanDeleteTags(String name) {
		return this.allowedTags.containsKey(name) && this.allowedTags.get(name).hasCanDeleteTags();
	}

	public boolean isCanDeleteTag(String name, String tag) {
		return this.allowedTags.get(name).isCanDeleteTag(tag);
	}

	public boolean hasRequiredTags(String name) {
		return this.allowedTags.containsKey(name) && this.allowedTags.get(name).hasRequiredTags();
	}

	public boolean isRequiredTag(String name, String tag) {
		return this.allowedTags.get(name).isRequiredTag(tag);
	}

	public boolean isAllowed(String name) {
		return this.allowedTags.containsKey(name);
	}

	public boolean isStartEndTag(String name) {
		return this.allowedTags.get(name).isStartEndTag();
	}

	public boolean isSingleTag(String name) {
		return this.allowedTags.get(name).isSingleTag();
	}

	public boolean isTextNode(String name) {
		return this.allowedTags.get(name).isTextNode();
	}

	/**
	 * Lists each tag with its flags and sets, then the disabled attributes; HashMap and HashSet
	 * give no fixed order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("==Configuration==\n");
		Iterator iter = this.allowedTags.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next().toString();
			buf.append("\n Tag: " + name + "\n");
			buf.append(this.allowedTags.get(name).toString());
		}
		buf.append("\n Disabled Attributes:\n");
		iter = disabledAttr.iterator();
		while (iter.hasNext()) {
			buf.append("\n Attribute: " + iter.next() + "\n");
		}
		return buf.toString();
	}
}
