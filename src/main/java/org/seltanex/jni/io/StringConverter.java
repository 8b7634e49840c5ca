/*
 * Converts strings into Java values by scanning digits by hand instead of calling the platform
 * parsers. parseObject asks isNumberType which kind of text it holds and sends it to parseBoolean,
 * to parseNumber (which uses parseLong), or to parseDouble. It hands back the original object
 * whenever that conversion throws. Each numeric parser works the same way: it skips an optional
 * leading '-', finds the first dot, and adds digits from right to left while multiplying the place
 * value by ten. All methods are static and keep no shared state.
 */
package org.seltanex.jni.io;

/**
 * 文字列の変換処理.
 *
 */
public abstract class StringConverter {
	// コンストラクタ.
	private StringConverter() {}

	/**
	 * 数値系(0..9)か判別.
	 *
	 * @param num
	 * @return -1の場合は、数値じゃない / 0の場合は、数値 / 1の場合は小数点のある数値.
	 */
	public static final int isNumberType(final String num) {
		// Null or empty text is never a number.
		if(num == null || num.length() <= 0) {
			return -1;
		}
		int start;
		if(num.startsWith("-")) {
			start = 1;
		} else {
			start = 0;
		}
		char c;
		boolean dt = false;
		final int len = num.length();
		// 数値が存在しない場合.
		if(start >= len) {
			// A lone "-" has no digits left to check.
			return -1;
		}
		// 数値チェック.
		for(int i = start;i < len;i ++) {
			// At most one dot is allowed anywhere, so "1." and ".5" both count as decimals, but a
			// lone dot does not.
			if((c = num.charAt(i)) == '.') {
				if(dt) {
					return -1;
				}
				dt = true;
			} else if(c < '0' || c > '9') {
				return -1;
			}
		}
		// With a dot present, one character after the sign means the text was only the dot. For
		// example, "-." gives 2 - 1 = 1 and so returns -1.
		return (dt) ? ((len - start == 1) ? -1 : 1) : 0;
	}

	/**
	 * オブジェクトパース.
	 *
	 * @param o
	 * @return Object
	 */
	public static final Object parseObject(final Object o) {
		// Any non-String, null included, passes through untouched.
		if(!(o instanceof String)) {
			return o;
		}
		final String s = (String)o;
		Object ret = null;
		try {
			// "12" becomes Integer 12 and "1.5" becomes Double 1.5. For "abc", parseBoolean
			// throws, so the catch returns the same String.
			switch(isNumberType(s)) {
			case -1:
				ret = parseBoolean(s);
				break;
			case 0:
				ret = parseNumber(s);
				break;
			case 1:
				ret = parseDouble(s);
				break;
			}
		} catch(Exception e) {
			// 変換失敗の場合は元のオブジェクトを返す.
			ret = o;
		}
		return ret;
	}

	/**
	 * 文字列をboolean変換.
	 *
	 * @param s
	 * @return boolean
	 */
	public static final boolean parseBoolean(final String s) {
		if(s == null || s.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		// The length test comes before the compare, and the match is exact and case-sensitive, so
		// "True" or "TRUE" throws.
		if(s.length() == 4) {
			if(Boolean.TRUE.toString() == s ||
				Boolean.TRUE.toString().equals(s)) {
				return true;
			}
		} else if(s.length() == 5) {
			if(Boolean.FALSE.toString() == s ||
				Boolean.FALSE.toString().equals(s)) {
				return false;
			}
		}
		throw new NumberFormatException("Boolean変換に失敗しました:" + s);
	}

	/**
	 * 符号付き数値をobject変換.
	 *
	 * @param s
	 * @return Object
	 */
	public static final Object parseNumber(final String s) {
		final long n = parseLong(s);
		// The Integer range used here is symmetric, ±Integer.MAX_VALUE. So -2147483647 comes back
		// as an Integer, while -2147483648 and 3000000000 come back as a Long.
		if(n <= -1L) {
			if(n < -Integer.MAX_VALUE) {
				return Long.valueOf(n);
			}
			return Integer.valueOf((int)n);
		} else if(n > Integer.MAX_VALUE) {
			return Long.valueOf(n);
		}
		return Integer.valueOf((int)n);
	}


	/**
	 * 文字列を符号付きbyte変換.
	 *
	 * @param num
	 * @return byte
	 */
	public static final byte parseByte(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		int ret = 0;
		int v = 1;
		int end = 0;
		char c;
		// end is the index where the right-to-left scan stops, so the sign is never read as a
		// digit. A lone "-" leaves the loop empty and gives 0.
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		// Characters after the first dot are never read here, so "12.x" gives 12.
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
		}
		// 確定.
		if(end == 1) {
			// Only the low 8 bits of the magnitude are kept before the sign is applied. For
			// example, "300" gives 300 & 0xff = 44.
			return (byte)((ret & 0x000000ff) * -1);
		}
		// プラス値.
		return (byte)(ret & 0x000000ff);
	}

	/**
	 * 文字列を符号付きshort変換.
	 *
	 * @param num
	 * @return short
	 */
	public static final short parseShort(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		int ret = 0;
		int v = 1;
		int end = 0;
		char c;
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
		}
		// 確定.
		if(end == 1) {
			// Only the low 16 bits of the magnitude are kept before the sign is applied. For
			// example, "70000" gives 70000 & 0xffff = 4464.
			return (short)((ret & 0x0000ffff) * -1);
		}
		// プラス値.
		return (short)(ret & 0x0000ffff);
	}

	/**
	 * 文字列を符号付きint変換.
	 *
	 * @param num
	 * @return int
	 */
	public static final int parseInt(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		int ret = 0;
		int v = 1;
		int end = 0;
		char c;
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				// intの範囲を超える場合もエラー.
				if((c = num.charAt(i)) < '0' || c > '9' || (c != '0' && v == 0) ||
					ret + (long)v * (c - '0') > Integer.MAX_VALUE + (long)end) {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				// The range check above adds in long and compares with Integer.MAX_VALUE + end, so
				// a negative input may reach a magnitude of 2147483648.
				ret += (v * (c - '0'));
				// v grows up to 1000000000 and then drops to 0. Any nonzero eleventh digit from
				// the right then fails the check, while leading zeros still pass.
				v = (v > Integer.MAX_VALUE / 10) ? 0 : v * 10;
			}
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				// intの範囲を超える場合もエラー.
				if((c = num.charAt(i)) < '0' || c > '9' || (c != '0' && v == 0) ||
					ret + (long)v * (c - '0') > Integer.MAX_VALUE + (long)end) {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v = (v > Integer.MAX_VALUE / 10) ? 0 : v * 10;
			}
		}
		// 確定.
		if(end == 1) {
			// For "-2147483648", the int sum wraps to Integer.MIN_VALUE and negating it leaves it
			// unchanged, so the result is still right.
			return ret * -1;
		}
		// プラス値.
		return ret;
	}

	/**
	 * 文字列を符号付きlong変換.
	 *
	 * @param num
	 * @return long
	 */
	public static final long parseLong(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		long ret = 0;
		long v = 1;
		int end = 0;
		char c;
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				// longの範囲を超える場合もエラー.
				if((c = num.charAt(i)) < '0' || c > '9' || (c != '0' && v == 0L) ||
					Long.compareUnsigned(ret + v * (c - '0'), Long.MAX_VALUE + end) > 0) {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				// The unsigned compare still treats a sum that wraps past Long.MAX_VALUE as too
				// large. Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, which is 2^63 when read
				// unsigned, the largest magnitude a negative value may have.
				ret += (v * (c - '0'));
				v = (v > Long.MAX_VALUE / 10L) ? 0L : v * 10L;
			}
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				// longの範囲を超える場合もエラー.
				if((c = num.charAt(i)) < '0' || c > '9' || (c != '0' && v == 0L) ||
					Long.compareUnsigned(ret + v * (c - '0'), Long.MAX_VALUE + end) > 0) {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v = (v > Long.MAX_VALUE / 10L) ? 0L : v * 10L;
			}
		}
		// 確定.
		if(end == 1) {
			// As in parseInt, a magnitude of 2^63 is stored as Long.MIN_VALUE, and negating it
			// gives the same value back.
			return ret * -1L;
		}
		// プラス値.
		return ret;
	}

	/**
	 * 文字列を符号付きfloat変換.
	 *
	 * @param num
	 * @return float
	 */
	public static final float parseFloat(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		float ret = 0;
		float v = 1;
		int end = 0;
		char c;
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
			// This sign step only serves the no-dot case; the dotted case applies the sign after
			// adding the fraction.
			if(end == 1) {
				return ret * -1f;
			}
			return ret;
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
			// The fraction is read from the last character back to just after the dot, with its
			// own place value. That value ends as 10^k for k fraction digits, and this loop,
			// unlike the byte to long parsers, also rejects non-digits there.
			float fret = 0;
			v = 1;
			for(int i = len-1;i > dot;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				fret += (v * (c - '0'));
				v *= 10;
			}
			// For "-1.25", the integer part is 1, fret is 25 and v is 100, so the result is (1 +
			// 25 / 100) * -1 = -1.25.
			if(end == 1) {
				ret = (ret + (fret / v)) * -1f;
			} else {
				ret += (fret / v);
			}
			return ret;
		}
	}

	/**
	 * 文字列を符号付きdouble変換.
	 *
	 * @param num
	 * @return double
	 */
	public static final double parseDouble(final String num) {
		if(num == null || num.length() <= 0) {
			throw new IllegalArgumentException("文字列は空です");
		}
		final int len = num.length();
		double ret = 0;
		double v = 1;
		int end = 0;
		char c;
		if(num.charAt(0) == '-') {
			end = 1;
		}
		// ドットの位置を取得、ドットが存在しない場合.
		int dot = num.indexOf(".");
		if(dot == -1) {
			// ドットは存在しない場合.
			for(int i = len-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
			if(end == 1) {
				return ret * -1d;
			}
			return ret;
		} else {
			// ドットが存在する場合.
			for(int i = dot-1;i >= end;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				ret += (v * (c - '0'));
				v *= 10;
			}
			// Same two-part scan as parseFloat but in double. A trailing dot as in "1." leaves
			// fret at 0 and v at 1, giving 1.0.
			double fret = 0;
			v = 1;
			for(int i = len-1;i > dot;i --) {
				if((c = num.charAt(i)) < '0' || c > '9') {
					throw new NumberFormatException("数値変換に失敗しました:" + num);
				}
				fret += (v * (c - '0'));
				v *= 10;
			}
			// The sign is applied after the fraction is added, so "-0.5" gives (0 + 5 / 10) * -1 =
			// -0.5 rather than losing the sign on a zero integer part.
			if(end == 1) {
				ret = (ret + (fret / v)) * -1d;
			} else {
				ret += (fret / v);
			}
			return ret;
		}
	}


}
