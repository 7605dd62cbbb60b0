package jrockit.vm;

import jrockit.annotations.ForceInline;

/**
 * Stringmaker is used as an intermediate storage of Strings to be concatenated.
 * 
 * @see java.lang.StringBuilder
 * @see java.lang.StringBuffer
 *
 */
public final class StringMaker {

	/**
	 * The maximum number of strings in a sequence that will be appended using append sequence
	 * optimization.
	 */
	public static final int MAX_APPEND_SEQUENCE_LENGTH = 16;

	/**
	 * The maximum number of strings in an append subsequence that is less than the total number of
	 * string to be appended.
	 */
	public static final int MAX_APPEND_SUBSEQUENCE_LENGTH = 3;

	@ForceInline
	public StringMaker() {
   	}

	/**
	 * The size hint is ignored; capacity is always MAX_APPEND_SEQUENCE_LENGTH.
	 */
	public StringMaker(int size) {		
		this();
   	}

	@ForceInline
   	public StringMaker append(int i) {
		return append0(Integer.toString(i));
   	}

	@ForceInline
	public StringMaker append(boolean b) {
		return append0(Boolean.toString(b));
	}

	@ForceInline
   	public StringMaker append(char c) {
		return append0(Character.toString(c));
   	}

	@ForceInline
   	public StringMaker append(long j) {
		return append0(Long.toString(j));
   	}

	@ForceInline
   	public StringMaker append(float f) {
		return append0(Float.toString(f));
   	}

	@ForceInline
	public StringMaker append(double d) {
		return append0(Double.toString(d));
	}

	public StringMaker append(Object o) {
		return append(String.valueOf(o));
	}
	
	/**
	 * Fixed capacity with no growth: storing a seventeenth part throws
	 * ArrayIndexOutOfBoundsException. Only the first size slots hold parts.
	 */
	private String[] strings = new String[MAX_APPEND_SEQUENCE_LENGTH];
	private int size = 0;

	@ForceInline
	private void add0(String s) {
		// Stores the value unchanged. It is only fed results of the primitive toString calls,
		// which are never null.
		strings[size++] = s;
	}

	@ForceInline
	private void add(String s) {
		// A null part becomes "null", as in string concatenation.
		strings[size++] = s == null ? "null" : s;
	}

	@ForceInline
	private StringMaker append0(String s) {
		add0(s);
		return this;
	}

	@ForceInline
	public StringMaker append(String s) {
		add(s);
		return this;
	}

	public StringMaker append(String s1, String s2) {
		add(s1);
		add(s2);
		return this;
	}

	public StringMaker append(String s1, String s2, String s3) {
		add(s1);
		add(s2);
		add(s3);
		return this;
	}

	public StringMaker append(String s1, int i) {
		add(s1);
		add0(Integer.toString(i));
		return this;
	}

	public StringMaker append(int i, String s1) {
		add0(Integer.toString(i));
		add(s1);
		return this;
	}

	public StringMaker append(String s1, String s2, int i) {
		add(s1);
		add(s2);
		add0(Integer.toString(i));
		return this;
	}

	public StringMaker append(final String s1, final long j, final String s2) {
		add(s1);
		add0(Long.toString(j));
		add(s2);
		return this;
	}

	public StringMaker append(final String s1, final Object o, final String s2) {
		add(s1);
		add(String.valueOf(o));
		add(s2);
		return this;
	}

	// Folds the chars of chars into hash
	private int stringHashCode(int hash, char chars[]) {
        int h = hash;
        char val[] = chars;
        for (int i = 0; i < val.length; i++) {
            h = 31 * h + val[i];
        }
        return h;
    }

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < size; i++) {
			// Folding part after part gives the hash of the whole string.
			h = stringHashCode(h, strings[i].toCharArray());
		}
		return h;
	}

	@Override
	public String toString() {
		// Lengths are summed first so the char array is allocated once, at its exact size.
		int tempStringLength = 0;
		//Find the total size of the resulting string
		for (int i = 0; i < size; i++) {
			tempStringLength += strings[i].length();
		}
		//Create the needed string and copy data into its char array
		char[] tempStringValue = new char[tempStringLength];
		int pos = 0;
		for (int i = 0; i < size; i++) {
			strings[i].getChars(0, strings[i].length(), tempStringValue, pos);
			pos += strings[i].length();
		}
		//Create resulting string
		return new String(tempStringValue);
	}

}
