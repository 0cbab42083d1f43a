/*
 * Parses "major.minor" or "major.minor-tag" strings and orders them by their two numbers only. For
 * example, "2.10-beta" gives 2, 10 and "beta", while "2.10-" gives a null tag. "2.1.3" and "v2.1"
 * throw IllegalArgumentException. Because the parts are compared as integers, 2.10 is newer than
 * 2.9. Since the tag is ignored, 1.0-a isSameAs 1.0-b.
 */
package ma.util.android.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
	
	/**
	 * Anchored at both ends, with groups for major, minor and an optional tag after a hyphen.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(?:-(.*))?$");
	
	private int versionMajor;
	private int versionMinor;
	private String versionTag;

	public Version(String version) {
		Matcher m = VERSION_PATTERN.matcher(version);
		if (m.matches() == false)
			throw new IllegalArgumentException("can't parse version " + version);
		
		// A digit run too long for an int makes parseInt throw NumberFormatException.
		this.versionMajor = Integer.parseInt(m.group(1));
		this.versionMinor = Integer.parseInt(m.group(2));
		this.versionTag = m.group(3);
		if ("".equals(this.versionTag)) {
			this.versionTag = null;
		}
	}
	
	public int getVersionMajor() {
		return this.versionMajor;
	}

	public int getVersionMinor() {
		return this.versionMinor;
	}
	
	public String getVersionTag() {
		return this.versionTag;
	}

	/** -1 : inferior, 0 : equal, 1 : superior (the tag is not compared) */
	@Override
	public int compareTo(Version version) {
		int result = -1; // Default: this < that
		
		if (this.versionMajor < version.versionMajor) {
			result = -1;
		}
		else if (this.versionMajor > version.versionMajor) {
			result = 1;
		}
		else { // Major already equals
			if (this.versionMinor < version.versionMinor) {
				result = -1;
			}
			else if (this.versionMinor > version.versionMinor) {
				result = 1;
			}
			else { // Minor already equal
				result = 0;
			}
		}

		return result;
	}
	
	public boolean isSameAs(Version version) {
		return this.compareTo(version) == 0;
	}
	
	public boolean isNewerThan(Version version) {
		return this.compareTo(version) > 0;
	}

}
