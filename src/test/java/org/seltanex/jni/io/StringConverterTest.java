/*
 * Checks StringConverter. isNumberType gives 0 for integers, 1 for decimals and -1 otherwise.
 * parseObject picks Integer, Long, Double or Boolean, and returns the very same String when it
 * cannot convert. The typed parsers throw NumberFormatException on bad text.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * StringConverterのテスト.
 */
public class StringConverterTest {

	@Test
	public void parsesGoodInput() {
		assertEquals(0, StringConverter.isNumberType("-123"));
		assertEquals(1, StringConverter.isNumberType("1.5"));
		assertEquals(Integer.valueOf(-12), StringConverter.parseObject("-12"));
		// 3000000000 exceeds the int range, so parseObject yields a Long.
		assertEquals(Long.valueOf(3000000000L), StringConverter.parseObject("3000000000"));
		assertEquals(Double.valueOf(2.5d), StringConverter.parseObject("2.5"));
		assertEquals(Boolean.TRUE, StringConverter.parseObject("true"));
		assertFalse(StringConverter.parseBoolean("false"));
		// 300 narrowed to a byte is 300-256=44.
		assertEquals((byte)44, StringConverter.parseByte("300"));
		assertEquals((short)-1234, StringConverter.parseShort("-1234"));
		// The fractional part .9 is dropped.
		assertEquals(42, StringConverter.parseInt("42.9"));
		assertEquals(-9876543210L, StringConverter.parseLong("-9876543210"));
		// Long.MIN_VALUE itself must be accepted.
		assertEquals(Long.valueOf(Long.MIN_VALUE), StringConverter.parseObject("-9223372036854775808"));
		assertEquals(-1.25f, StringConverter.parseFloat("-1.25"), 0f);
		assertEquals(3.125d, StringConverter.parseDouble("3.125"), 0d);
	}

	@Test
	public void refusesBadInput() {
		assertEquals(-1, StringConverter.isNumberType("1.2.3"));
		assertEquals(-1, StringConverter.isNumberType("-"));
		// A leading plus sign is not accepted.
		assertEquals(-1, StringConverter.isNumberType("+1"));
		assertEquals(-1, StringConverter.isNumberType(null));
		// 変換できない文字列はそのまま返る.
		String s = "abc";
		assertSame(s, StringConverter.parseObject(s));
		// longの範囲外.
		s = "9223372036854775808";
		// Long.MAX_VALUE plus one is returned as the same String instance.
		assertSame(s, StringConverter.parseObject(s));
		try {
			StringConverter.parseLong("-10000000000000000000");
			fail();
		} catch(NumberFormatException e) {
		}
		try {
			// Only lowercase "true" and "false" parse.
			StringConverter.parseBoolean("TRUE");
			fail();
		} catch(NumberFormatException e) {
		}
		try {
			StringConverter.parseInt("12a");
			fail();
		} catch(NumberFormatException e) {
		}
		try {
			StringConverter.parseDouble("1.x");
			fail();
		} catch(NumberFormatException e) {
		}
		try {
			// The empty string must give an IllegalArgumentException, a type that
			// NumberFormatException extends.
			StringConverter.parseLong("");
			fail();
		} catch(IllegalArgumentException e) {
		}
	}
}
