/*
 * Splits a string once, at construction, into non-empty tokens. The split is either on a fixed
 * delimiter string or on every character that is not an ASCII letter or digit. Tokens are then
 * handed out in order through a cursor that only moves forward.
 */
package secu.util;

import java.util.Vector;

public class StringIndexer {
    private String[] indexes = null;
    private int count = 0;
    private int pos = 0;

    public StringIndexer(String word, String delim) {
	if (word == null || delim == null)
	    return;

	int start = 0;
	int wLen = word.length();
	int dLen = delim.length();
	int i = 0;

	String key = null;
	Vector vec = new Vector();
	key = word.substring(0, dLen);

	// Skips leading delimiters so the first token starts after them; for ",a,,b" with "," start
	// ends at 1.
	while ((word.startsWith(delim, i)) && (i < wLen)) {
	    start = i + dLen;
	    i++;
	}

	// Only non-empty tokens are added, so adjacent delimiters produce nothing: ",a,,b" yields "a"
	// and "b".
	for (; i + dLen <= wLen; i++) {
	    if (word.substring(i, i + dLen).equals(delim)) {
		if (start < i) {
		    count++;
		    vec.addElement(word.substring(start, i));
		}
		start = i + dLen; //position of delimiter + length
	    }
	}

	//last token
	key = word.substring(start, wLen);
	if (!(key.equals(delim)) && !(key.equals(""))) {
	    count++;
	    vec.addElement(key);
	}

	// With no tokens the array stays null, so getIndexes returns null rather than an empty array.
	if (count > 0) {
	    indexes = new String[vec.size()];
	    vec.copyInto(indexes);
	    vec.clear();
	    vec = null;
	}

    }

    // non-ASCII characters count as letters
    private boolean isLetter(char c) {
	if ((c < 0x007F) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && ((c < '0') || (c > '9')))
	    return false;

	return true;
    }

    public StringIndexer(String word) {
	if (word == null)
	    return;

	int start = 0;
	char c = ' ';
	int wLen = word.length();
	int i = 0;

	String key = null;
	Vector vec = new Vector();

	c = word.charAt(0);

	while ((i < wLen) && !isLetter(word.charAt(i))) {
	    start = i + 1;
	    i++;
	}

	for (; i < wLen; i++) {
	    //any non-letter separates tokens
	    if (!isLetter(word.charAt(i))) {
		if (start < i) {
		    count++;
		    vec.addElement(word.substring(start, i));
		}
		start = i + 1; //position of separator +1
	    }
	}

	c = word.charAt(wLen - 1);
	key = word.substring(start, wLen);
	// The tail is kept only when the last character is a letter; otherwise the loop has already
	// emitted any token before the final separator.
	if (isLetter(c) && (!key.equals(""))) {
	    count++;
	    vec.addElement(key);
	}

	if (count > 0) {
	    indexes = new String[vec.size()];
	    vec.copyInto(indexes);
	    vec.clear();
	    vec = null;
	}
    }

    public int countTokens() {
	return count;
    }

    public String nextToken() {
	// pos only advances, so after count calls every nextToken returns null.
	if (pos < count)
	    return indexes[pos++];
	return null;
    }

    public boolean hasMoreTokens() {
	if (pos < count)
	    return true;
	return false;
    }
    
    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getIndexes() {
	return indexes;
    }
}
