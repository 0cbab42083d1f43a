/*
 * Static string helpers: joining separated or labeled fragments, a cached list of letter column
 * names, wrapping text to a fixed width, splitting comma lists, slugs, camelCase and underscore
 * conversion, JavaScript escaping, random pronounceable codes and email cleanup. Most methods
 * stand alone. normalizeStringWidth depends on getIndexOfLastBlankCharacterFrom to pick break
 * points. The underscore conversion recurses through itself and firstToUc. getAbeceda fills the
 * shared static list on its first call.
 */
package ma.util.tools;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringTool {

    private static String VALIDATION_CODE_VOWELS = "aeiuy";
    private static String VALIDATION_CODE_CONSONANTS = "bcdfghjkmnrstvwxz";
    private static String VALIDATION_CODE_ALL = VALIDATION_CODE_VOWELS + VALIDATION_CODE_CONSONANTS;
    /**
     * Shared random source for every character drawn in getValidationCode.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Adds string to an existing string separating them with a comma. Mainly used in bases where there is "label=value,
     * label=value ...".
     */
    public static String addString(String pCurString, String pAddString) {
        return StringTool.addString(pCurString, pAddString, ", ");
    }

    /**
     * Adds string to an existing string separating them with a pSeparator. Mainly used in bases where there is
     * "label=value, label=value ...".
     */
    public static String addString(String pCurString, String pAddString, String pSeparator) {
        // A null or empty addition returns pCurString untouched, so a null input can stay null;
        // addString(null, "a") gives "a" and addString("a", "b") gives "a, b".
        if (!(pAddString == null || pAddString.length() == 0)) {
            if (pCurString == null) {
                pCurString = "";
            }
            if (pCurString.length() > 0) {
                pCurString += pSeparator;
            }
            pCurString += pAddString;
        }

        return pCurString;
    }

    /**
     * Adds labeled string to an existing string separating them with a comma. Mainly used in bases where there is
     * "label=value, label=value ...".
     */
    public static String addLabeledString(String pCurString, String pLabel, String pAddString) {
        return StringTool.addLabeledString(pCurString, pLabel, pAddString, ", ");
    }

    /**
     * Adds labeled string to an existing string separating them with a pSeparator. Mainly used in bases where there is
     * "label=value, label=value ...".
     */
    public static String addLabeledString(String pCurString, String pLabel, String pAddString, String pSeparator) {
        // The label is joined straight to the value with nothing between, so label "x=" and value
        // "1" yield "x=1"; a blank label or an empty value skips the append.
        if (!(pAddString == null || pAddString.length() == 0 || pLabel == null || pLabel.trim().length() == 0)) {
            if (pCurString == null) {
                pCurString = "";
            }
            if (pCurString.length() > 0) {
                pCurString += pSeparator;
            }
            pCurString += pLabel + pAddString;
        }

        return pCurString;
    }

    /**
     * Built once by getAbeceda and then shared, so every caller receives the same mutable list.
     */
    static List<String> abeceda = null;

    public static List<String> getAbeceda() {
        if (abeceda == null) {
            StringTool.initAbeceda();
        }
        return abeceda;
    }

    private static void initAbeceda() {
        abeceda = new ArrayList();
        // Produces 501 names for indices 0 to 500: i=0 gives "a", i=25 gives "z", i=26 gives c=1
        // and so "aa", and i=500 gives c=19, b=6, so "sg".
        for (int i = 0; i <= 500; i++) {
            int b = i % 26;
            int c = i / 26;
            abeceda.add(StringTool.intToStr(c - 1) + StringTool.intToStr(b));
        }
    }

    /**
     * Maps 0 to 'a' through character code 97; negative input returns "" so the first 26 names
     * have no prefix letter.
     */
    private static String intToStr(int i) {

        if (i < 0) {
            return ("");
        }
        return new Character((char) (97 + i)).toString();
    }

    /**
     * Breaks trimmed text into chunks of at most LENGTH characters, splitting after the last blank
     * in reach; for "aaa bbb ccc" with LENGTH 5 and nl "\n" the result is "aaa \nbbb \nccc",
     * trailing blanks kept.
     */
    public static String normalizeStringWidth(String nl, String text, byte LENGTH) {
        StringBuffer buff = new StringBuffer(text.trim());
        StringBuffer retBuff = new StringBuffer();
        int nbsp;
        while (buff.length() > LENGTH && buff.length() != 0) {
            nbsp = StringTool.getIndexOfLastBlankCharacterFrom(nl, buff, LENGTH);
            // No break point in reach, so the word is cut hard at LENGTH.
            if (nbsp < 0) {
                //there is no blank character
                retBuff.append(buff.substring(0, LENGTH));
                retBuff.append(nl);
                nbsp = LENGTH;
            } else {
                // Moves past the blank so it stays at the end of the current line.
                nbsp++;
                // If the chunk already holds a line break, the line ends just after the first
                // break in the buffer and no extra nl is added.
                if (!buff.substring(0, nbsp).contains(nl)) {
                    retBuff.append(buff.substring(0, nbsp));
                    retBuff.append(nl);
                } else {
                    nbsp = buff.indexOf(nl) + nl.length();
                    retBuff.append(buff.substring(0, nbsp));
                }
            }
            buff.delete(0, nbsp);
        }
        retBuff.append(buff.toString());
        return retBuff.toString();
    }

    /**
     * Returns the index just past the last nl that fits before from, else the later of the last
     * space or tab at or before from, else -1.
     */
    public static int getIndexOfLastBlankCharacterFrom(String nl, StringBuffer buff, byte from) {
        int last = buff.lastIndexOf(nl, from - nl.length());
        int i;
        if (last != -1) {
            i = nl.length() + last;
        } else {
            last = buff.lastIndexOf(" ", from);
            i = last < buff.lastIndexOf("\t", from) ? buff.lastIndexOf("\t", from) : last;
        }
        return i;
    }

    /**
     * Parses the string to a list of strings by comma (,), trims them and converts them to lower case.
     */
    public static List<String> split(String pTagList) {
        // Null input yields the immutable Collections.EMPTY_LIST; " A, ,b " yields ["a", "b"]
        // because blank pieces are dropped.
        List result;
        if (pTagList == null) {
            result = Collections.EMPTY_LIST;
        } else {
            result = new ArrayList(10);
            String[] res = pTagList.split(",");
            for (String tag : res) {
                if (tag != null) {
                	tag = tag.trim().toLowerCase();
                    if (tag.length() > 0) {
                        result.add(tag);
                    }
                }
            }
        }
        return result;
    }
    
	
	/**
	 * Each run of characters outside ASCII letters and digits becomes one hyphen, so "Hello,
	 * World!" gives "hello-world-".
	 */
	public static String systemize(String name) {
		return name.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
	}

	/**
	 * A codeLength of 1 or less returns "". After that, a vowel is always followed by a consonant,
	 * 'l' or 'r' by any allowed letter, and any other letter by a vowel.
	 */
	public static String getValidationCode(int codeLength) {
		String code = "";
		
		if (codeLength > 1) {
			// Initiate first character.
			code += VALIDATION_CODE_ALL.charAt(RANDOM.nextInt(
					VALIDATION_CODE_ALL.length()));
		
			for (int i = 1; i < codeLength; i++) {
				// Matches the previous character against a character class built from the vowel
				// set.
				if (code.substring(i - 1, i).matches(
						"[" + VALIDATION_CODE_VOWELS + "]"))
					code += VALIDATION_CODE_CONSONANTS.charAt(RANDOM
							.nextInt(VALIDATION_CODE_CONSONANTS.length()));
				else {
					if (code.charAt(i - 1) == 'l' || code.charAt(i - 1) == 'r')
						code += VALIDATION_CODE_ALL.charAt(RANDOM
								.nextInt(VALIDATION_CODE_ALL.length()));
					else
						code += VALIDATION_CODE_VOWELS
								.charAt(RANDOM.nextInt(VALIDATION_CODE_VOWELS
										.length()));
				}
			}
		}
		return code;
	}
	
	/**
	 * Puts a backslash before each quote, backslash, newline and carriage return, and turns
	 * "</script" into "<\/script".
	 */
	public static String escapeJs(String text) {
		return text == null ? null : text
				.replaceAll("(['\"\\\\]|\n|\r)", "\\\\$1")
				.replaceAll("</script", "<\\\\/script");
	}
	
    /**
     * Each capital becomes an underscore plus its lower case, except at the start: "userId" and
     * "UserId" both give "user_id", and "ABC" gives "a_b_c".
     */
    public static String camelCaseToUnderScore(String camelCase) {
    	if (camelCase != null && !"".equals(camelCase)) {
    		StringBuilder sb = new StringBuilder();
    		for (int i=0; i<camelCase.length(); i++) {
    			char c = camelCase.charAt(i);
    			if (Character.isUpperCase(c)) {
    				if (i > 0) {
    					sb.append('_');
    				}
    				sb.append(Character.toLowerCase(c));
    			} else {
    				sb.append(c);
    			}
    		}
    		camelCase = sb.toString();
    	}
    	return camelCase;
    }
    
    /**
     * Converts Underscored Strings to Camel case Strings, first character stays lower case.
     */
    public static String underScoreToCamelCase(String underScored) {
        // Lower-cases everything first, so "USER_ID" gives "userId"; null input throws.
        return underScoreToCamelCase(underScored.toLowerCase(), false);
    }

    /**
     * converts a sql-db String to java string. Separated by _ and capitalizad.
     */
    public static String underScoreToCamelCase(String underScored, boolean ucFirst) {
        // Splits at the first underscore and recurses on the rest with ucFirst true, so "a_b_c"
        // becomes "a" + "B" + "C"; an empty segment, as in "a__b", reaches firstToUc with "" and
        // throws.
        int pos = underScored.indexOf("_");
        if (pos == -1) {
            if (ucFirst) {
            	underScored = firstToUc(underScored);
            }
        } else {
            if (ucFirst) {
            	underScored = firstToUc(underScored.substring(0, pos)) + underScoreToCamelCase(underScored.substring(pos + 1), true);
            } else {
            	underScored = underScored.substring(0, pos) + underScoreToCamelCase(underScored.substring(pos + 1), true);
            }
        }
        return underScored;
    }
	
    /**
     * Capitalizes first character.
     */
    protected static String firstToUc(String str) {
        // Throws StringIndexOutOfBoundsException for an empty string.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Trims and converts email address to lower case, empty addresses become null.
     * 
     * @param email
     *            to convert
     */
    public static String normalizeEmail(String email) {
        // Whitespace-only input ends up null, the same as null input.
        String email1 = null;
        if (email != null) {
            email1 = email.trim().toLowerCase();
            if ("".equals(email1)) {
                email1 = null;
            }
        }
        return email1;
    }

}
