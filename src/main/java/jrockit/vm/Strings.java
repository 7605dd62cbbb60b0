/*
 * Reads VM-internal string structures through raw addresses, decodes their UTF-8 bytes into Java
 * strings, and offers helpers for Java strings: UTF-8 length counting, ordering comparison, a
 * table-driven substring search and interning. intern keeps a direct-mapped cache behind a
 * SoftReference so the collector may drop it. Counts of hits and conflicting misses decide when
 * the cache grows to the next size in primes, and misses call the native intern0. Paired release
 * and acquire barriers around the cache reference let readers see a newly published table fully
 * allocated.
 */
package jrockit.vm;

import java.lang.ref.SoftReference;

public class Strings {
	
	private static final Access.Lang langAccess = Access.lang();
	/**
	 * Hit and conflict-miss thresholds that trigger a growth check in intern; both counters reset
	 * after each check.
	 */
	private static final int INTERN_HIT_RESIZE = 10000000;
	private static final int INTERN_MISS_RESIZE = 100000;
	
	// Intern cache hits and conflicting misses since the last resize check
	private static transient int hit = 0;
	private static transient int conflictmiss = 0;

	private Strings() {}
	
	/**
	 * Get utf8 length of a java string.
	 */
	public static int getUTF8Length(String classname) {
		int theLength = 0;
		for (int j = 0; j < classname.length(); j++) {
		    char thechar = classname.charAt(j);
		    if (thechar <= 0x7f) {
			theLength++;
		    } else if ((thechar >= 0x80) && (thechar <= 0x7ff)) {
			theLength += 2;
		    } else {
			theLength += 3;

		    }
		}	
	    return theLength;
	}
	
    // Offsets into the VM's internal string structure
    public static int getIStringHashCode(int istring) {
	// The accessors read the internal structure at fixed offsets from its address: ints at 4, 8
	// and 12, and the array address at 0.
	return Memory.getInt(istring, 4);
    }

    public static int getIStringLength(int istring) {
	return Memory.getInt(istring, 8);
    }

    public static int getIStringArrayLength(int istring) {
	return Memory.getInt(istring, 12);
    }

		public static int getIStringArray(int istring) {
				return Memory.getAddress(istring, 0);
		}

		public static int getIStringByteAt(int istring, int offset) {
				return Memory.getUByte(getIStringArray(istring), offset);
		}

		public static int compare(int istring1, int istring2) {
				int alen1 = getIStringArrayLength(istring1);
				int alen2 = getIStringArrayLength(istring2);

				// Compares the encoded arrays as unsigned bytes up to the shorter length; with a
				// common prefix the shorter orders first, e.g. lengths 3 and 5 give -2.
				final int clen = Math.min(alen1, alen2);
				int data1 = getIStringArray(istring1);
				int data2 = getIStringArray(istring2);
				for (int i = 0; i < clen; i++) {
						int thechar1;
						int thechar2;
						thechar1 = Memory.getUByte(data1, i);
						thechar2 = Memory.getUByte(data2, i);
						if (thechar1 != thechar2) {
								return thechar1 - thechar2;
						}
				}
				return alen1 - alen2;
		}

    
    public static String getString(int istring, boolean replace) {
	try {
	int len = getIStringLength(istring);
	int chars_off = getIStringArray(istring);
	int chars_len = getIStringArrayLength(istring);
	// Sized by the stored char count while utf2unicode writes one char per decoded sequence, so a
	// mismatch surfaces as the ArrayIndexOutOfBoundsException caught below, which is printed and
	// rethrown.
	char [] chars = new char [len];
	utf2unicode(chars_off, chars_len, chars, 0);
	// With replace set, each '/' becomes '.', so "java/lang/Object" becomes "java.lang.Object".
	if (replace) {
	    for (int i = 0; i < chars.length; i++) {
		if (chars[i] == '/') {
		    chars[i] = '.';
		}
	    }
	}
	return langAccess.stringNew(chars, 0, len);
	} catch (ArrayIndexOutOfBoundsException e) {
	    e.printStackTrace();
	    throw e;
	}
    }
    
    public static String getString(int istring) {
	return getString(istring, false);
    }

    
    /**
     * Convert UTF8 representation to unicode. Malformed sequences become '\u0080'.
     */
    private static void utf2unicode(int src, int src_len, char [] dest, int dest_off) {
	int soff = 0; // src offset
	int doff = dest_off; // dest offset
	while (soff < src_len) {
	    // The switch masks with 0x0F because shifting a byte sign-extends; for 0xC3, (b1 >> 4) &
	    // 0x0F is 12.
	    byte b1 = Memory.getByte(src, soff++);
	    char c = '\u0080';
	    // extract the highest four bits
	    switch ((b1 >> 4) & 0x0F) {
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 15:
		/* error */
		break;
	    case 12: /* 110xxxxx 10xxxxxx */
	    case 13: {
		byte b2 = Memory.getByte(src, soff);
		if ((b2 & 0xC0) == 0x80) {
		    // For 0xC3 0xA9 this gives (0x03 << 6) + 0x29 = 0xE9.
		    c = (char)(((b1 & 0x1F) << 6) + (b2 & 0x3F));
		    soff++;
		}
		break;
	    }
	    case 14: { /* 1110xxxx 10xxxxxx 10xxxxxx */
		byte b2 = Memory.getByte(src, soff);
		byte b3 = Memory.getByte(src, soff + 1);
		if ((b2 & 0xC0) == 0x80) {
		    if ((b3 & 0xC0) == 0x80) {
			c = (char)(((b1 & 0x0F) << 12) +
				   ((b2 & 0x3F) << 6) +
				   (b3 & 0x3F));
			soff += 2;
			break;
		    }
		    // Only the second byte was a valid continuation, so it is consumed and the third is
		    // decoded on the next pass.
		    soff++;
		}
		break;
	    }
	    default:
		// High nibbles 0 to 7 are single-byte values that decode to themselves.
		c = (char)b1;
		break;
	    }
	    dest[doff++] = c;
	}
    }


	private static transient int currentsize = 0;
	/**
	 * Table sizes for successive cache generations; currentsize indexes this array, so the first
	 * table has 337 slots and growth stops at 54269.
	 */
	private static transient int[] primes = {337, 2417, 7919, 29147, 54269};
	private static transient SoftReference internCacheRef = new SoftReference(new String[primes[currentsize]]);
	private static transient Object internLock = new Object();
		
	private static String[] resizeCache(int newsize, String[] table) {
			try {
				String[] newtable = new String[primes[newsize]];
				SoftReference newref = new SoftReference(newtable);
				// Sits between building newtable and publishing newref. intern pairs it with
				// an acquire membar after reading the reference.
				Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
				internCacheRef = newref;
				table = newtable;
				currentsize = newsize;

			} catch(OutOfMemoryError e) {
				// keep the current table
			}
			// On OutOfMemoryError nothing is published and the passed table is returned unchanged.
			return table;
	}

	public static String intern(String s) {
			SoftReference localRef = internCacheRef;
			Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
			// The acquire barrier pairs with the release barrier in resizeCache.
			String[] table = String[].class.cast(localRef.get());
			//Recreate the cache if it has been cleared.
			if (table == null) {
					synchronized(internLock) {
						// Rechecked under the lock so only one thread rebuilds a cleared cache; a
						// rebuild restarts at the smallest size.
						table = String[].class.cast(internCacheRef.get());
						if (table == null) {
							table = resizeCache(0, null);
						} 
						hit = conflictmiss = 0;
					}
			}
			//Grow the table if needed
			if (hit > INTERN_HIT_RESIZE || conflictmiss > INTERN_MISS_RESIZE) {
					synchronized(internLock) {
							//Check once more; only grow when conflicts are frequent relative to hits
						if ((hit > INTERN_HIT_RESIZE || conflictmiss > INTERN_MISS_RESIZE) && currentsize < primes.length - 1 && conflictmiss*98 > hit) {
								table = resizeCache(currentsize + 1, table);
						}
						hit = conflictmiss = 0;
					}
			}
			int hash = s.hashCode();
			// Clearing the sign bit keeps the slot index non-negative for negative hash codes.
			int pos = (hash&0x7fffffff)%table.length;			
			String intern = table[pos];
			if (intern != null)
					if (s.equals(intern)) {
							hit++;
							return intern;
					} else {
							// Each slot holds one string, so a different string there is counted
							// and then overwritten below with the result of intern0.
							conflictmiss++;
					}
			intern = intern0(s, s.length(), hash);
			table[pos] = intern;
			return intern;
	}
	
	private static native String intern0(String s,int length,int hash);

	/**
	 * Searches innerString for outerString starting at fromIndex, comparing from the
	 * end of the pattern. ALENOTVAL and BNOTVAL point to int skip tables; BNOTVAL
	 * covers the characters offset..groupstart. Returns -1 when there is no match.
	 */
    public static int indexOf(String innerString, int fromIndex, int ALENOTVAL,
                              int BNOTVAL, int offset, int groupstart, String outerString,
                              char ca0) {



    												// Chars are read from the backing array, so indices
    												// include the string's offset and a found position
    												// subtracts it back out.
    												char[] scharsop = Access.getStringValue(innerString);
    												int soffop = Access.getStringOffset(innerString);
    												int lenOp = innerString.length() + soffop;
    												int iOp = fromIndex + soffop;

        										char[] chars = Access.getStringValue(outerString);
        										int end = outerString.length();

        										out:
    												while (iOp <= lenOp - end) {
        										int j = end - 1;   
        										int k = j + iOp;
        										char sb = scharsop[k];
				          						char ca = ca0;
        										for (; sb == ca;) { 
   							 								j--;
   							 								if(j < 0) {
   									 								 							return iOp - soffop;
   							 								}
														k--;
														sb = scharsop[k];
														ca = chars[j];
														
														
        										}
		
        										if (sb>=offset&&sb<=groupstart) {
																// For a mismatched text char in offset..groupstart,
																// the shift is the larger of the ALENOTVAL entry for
																// j and that char's BNOTVAL entry less the end - 1 -
																// j chars already matched.
																iOp += Math.max(Memory.getInt(ALENOTVAL,j*4), Memory.getInt(BNOTVAL,(sb-offset)*4)-(end-1-j));
        										} else if (j == end - 1) {
																//ca0 == sb failed for the first check. Special handling since we dont
																//have any jump index
																iOp += end;
														} else {
																// Text chars outside that range use j + 1 where the
																// BNOTVAL entry would be.
																iOp += Math.max(Memory.getInt(ALENOTVAL,j*4), j + 1);
														}
        										continue out;
    												}
    												return -1;
		} //indexof



	public static int compare(String s1, String s2) {

		char[] ca1 = Access.getStringValue(s1);
		char[] ca2 = Access.getStringValue(s2);

		int l1 = s1.length();
		int l2 = s2.length();
		int o1 = Access.getStringOffset(s1);
		int o2 = Access.getStringOffset(s2);
		int lim = Math.min(l1, l2);
		final int base = Memory.arrayHeaderSize();
		
		if (o1 == o2) {
			if (o1 == 0) {
				int i = base;
				// Each int read covers two chars; for lim 3, end is base + 4, so one read covers
				// chars 0 and 1 and the i == end check compares char 2, while an even lim steps
				// past end and skips that check.
				int end = base + (lim * 2) - 2;
				// compare two chars at a time
				for (; i < end; i += 4) {
					int testA  = Memory.getInt(ca1, i);
					int testB  = Memory.getInt(ca2, i);

					if (testA != testB) {
						// The low 16 bits of the differing ints are compared first, then the high
						// 16 bits.
						char thechar1 = (char)testA;
						char thechar2 = (char)testB;
						
						if (thechar1 != thechar2) {
							return thechar1 - thechar2;
						}

						thechar1 = (char)(testA >> 16);
						thechar2 = (char)(testB >> 16);
						
						return thechar1 - thechar2;

					}
				}
				// an odd number of chars leaves one char to compare
				if (i == end) {
					char thechar1 = Memory.getChar(ca1, i);
					char thechar2 = Memory.getChar(ca2, i);
					if (thechar1 != thechar2) {
						return thechar1 - thechar2;
					}
				}
			} else {
				for (int i = o1, end = o1 + lim; i < end; i++) {
					char thechar1 = ca1[i];
					char thechar2 = ca2[i];
					if (thechar1 != thechar2) {
						return thechar1 - thechar2;
					}
				}
			}
		} else {

			while (lim-- != 0) {

				char thechar1 = ca1[o1++];
				char thechar2 = ca2[o2++];

				if (thechar1 != thechar2) {
					return thechar1 - thechar2;
				}
			}
		}

		// When all compared chars match, the shorter string orders first.
		return l1 - l2;
	}
}
