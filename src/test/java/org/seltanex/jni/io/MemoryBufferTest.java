/*
 * Tests the native buffers that SeabassNativeIOFactory and NativeRandomIO create. The shared
 * helpers putGet and searchCompact run the same checks in normal mode and in fast mode, on both
 * memory buffers and direct ByteBuffer views. Fast mode is static factory state that persists
 * across tests, so every test ends by resetting it to normal mode.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;

/**
 * ネイティブメモリバッファのテスト.
 */
public class MemoryBufferTest {

	@After
	public void normalMode() {
		// Without this reset, a failing fastMode test would leave fast mode on, and the instanceof
		// checks in later tests would fail.
		SeabassNativeIOFactory.setFastMode(false);
	}

	// 型ごとの読み書き(マルチバイトはビッグエンディアン).
	private static void putGet(NativeBuffer b) {
		// The expected bytes {1,2,3,4} show that multi-byte values are stored big-endian.
		b.putInt(0, 0x01020304);
		assertArrayEquals(new byte[]{1, 2, 3, 4}, b.toBinary(4));
		assertEquals(0x01020304, b.getInt(0));
		b.putLong(4, 0x1122334455667788L);
		// The first byte of the long at offset 4 is its high byte, 0x11.
		assertEquals(0x11, b.getByte(4));
		assertEquals(0x1122334455667788L, b.getLong(4));
		b.putShort(12, (short)-2);
		assertEquals((short)-2, b.getShort(12));
		b.putChar(14, 'あ');
		assertEquals('あ', b.getChar(14));
		b.putFloat(16, 1.5f);
		assertEquals(1.5f, b.getFloat(16), 0f);
		b.putDouble(20, -2.25d);
		assertEquals(-2.25d, b.getDouble(20), 0d);
		b.putBoolean(28, true);
		assertTrue(b.getBoolean(28));
		b.putByte(29, (byte)-7);
		assertEquals((byte)-7, b.getByte(29));
		byte[] x = new byte[]{9, 8, 7, 6, 5};
		// Copies x[1..3] (8,7,6) to offsets 30..32, and the call returns the count 3.
		assertEquals(3, b.putBinary(30, x, 1, 3));
		byte[] y = new byte[4];
		assertEquals(3, b.getBinary(30, y, 1, 3));
		// getBinary fills y from index 1, so y[0] keeps its initial 0.
		assertArrayEquals(new byte[]{0, 8, 7, 6}, y);
	}

	// 検索・コンパクト・複写.
	private static void searchCompact(NativeBuffer b) {
		b.putBinary(0, "abcxabcx".getBytes(), 0, 8);
		assertEquals(0, b.indexOf("abc".getBytes()));
		// Starting the search at 1 skips the match at 0 and finds the one at 4.
		assertEquals(4, b.indexOf("abc".getBytes(), 1));
		assertEquals(4, b.lastIndexOf("abc".getBytes(), 7));
		// A backward search starting at 3 cannot reach the match at 4, so it finds 0.
		assertEquals(0, b.lastIndexOf("abc".getBytes(), 3));
		assertEquals(-1, b.indexOf("zz".getBytes()));
		// The extra bounds 2 and 4 shut out the match at 4, so the result is -1.
		assertEquals(-1, b.indexOf("abc".getBytes(), 2, 4));
		// 2から4byteを先頭に移動.
		assertTrue(b.compact(2, 4));
		// Bytes 2..5 of "abcxabcx" ("cxab") now sit at 0..3.
		assertEquals("cxab", new String(b.toBinary(4)));
		// The test expects false when the data is already at the head.
		assertFalse(b.compact(0, 4));
		NativeBuffer src = NativeRandomIO.createMemory(8);
		src.putBinary(0, "12345678".getBytes(), 0, 8);
		// Copies all 8 bytes of src to offsets 8..15.
		b.putNariveBuffer(8, src);
		// Copies "678" from src offset 5 to offset 2, so "cxab" plus the leftover bytes becomes
		// "cx678b".
		b.putNariveBuffer(2, src, 5, 3);
		assertEquals("cx678b", new String(b.toBinary(6)));
		assertEquals("12345678", new String(b.toBinary()).substring(8, 16));
		src.clear();
	}

	@Test
	public void memoryBuffer() {
		NativeBuffer b = SeabassNativeIOFactory.newInstanceMemory(64);
		assertTrue(b instanceof MemoryBuffer);
		putGet(b);
		searchCompact(b);
		((NormalBuffer)b).reCreate(128);
		assertEquals(128, b.getLength());
		assertEquals("12345678", new String(b.toBinary()).substring(8, 16));
		b.clear();
		assertTrue(b.isClear());
		// A cleared buffer returns null from toBinary and throws IllegalStateException on access.
		assertNull(b.toBinary());
		try {
			b.getByte(0);
			fail();
		} catch(IllegalStateException e) {
		}
	}

	@Test
	public void memoryBufferRefusesOutOfRange() {
		NativeBuffer b = NativeRandomIO.createMemory(16);
		assertTrue(b instanceof MemoryBuffer);
		// The bad offsets are -1 (negative), 16 (at the end), and 13 (only 3 of the int's 4 bytes
		// fit).
		int[] bad = {-1, 16, 13};
		for(int i = 0; i < bad.length; i ++) {
			try {
				b.putInt(bad[i], 1);
				fail("index:" + bad[i]);
			} catch(IllegalArgumentException e) {
			}
		}
		try {
			// Writing 5 bytes at offset 12 would end at 17, past the 16-byte buffer.
			b.putBinary(12, new byte[5], 0, 5);
			fail();
		} catch(IllegalArgumentException e) {
		}
		try {
			// Array offset 1 plus length 4 overruns the 4-byte array, which raises
			// IndexOutOfBoundsException rather than IllegalArgumentException.
			b.getBinary(0, new byte[4], 1, 4);
			fail();
		} catch(IndexOutOfBoundsException e) {
		}
		try {
			// A 9-byte source at offset 8 would end at 17.
			b.putNariveBuffer(8, NativeRandomIO.createMemory(9));
			fail();
		} catch(IllegalArgumentException e) {
		}
		try {
			b.putNariveBuffer(-1, NativeRandomIO.createMemory(4));
			fail();
		} catch(IllegalArgumentException e) {
		}
		b.clear();
	}

	@Test
	public void fastMode() throws Exception {
		// setFastMode returns the previous mode, which is false here because of the reset after
		// each test.
		assertFalse(SeabassNativeIOFactory.setFastMode(true));
		assertTrue(SeabassNativeIOFactory.isFastMode());
		NativeBuffer b = SeabassNativeIOFactory.newInstanceMemory(64);
		assertTrue(b instanceof FastMemoryBuffer);
		putGet(b);
		searchCompact(b);
		((NormalBuffer)b).reCreate(128);
		assertEquals("12345678", new String(b.toBinary()).substring(8, 16));
		b.clear();
		assertTrue(b.isClear());
		ByteBuffer bb = ByteBuffer.allocateDirect(64);
		NativeByteBuffer v = SeabassNativeIOFactory.newInstanceByteBuffer(bb);
		assertTrue(v instanceof FastMemoryByteBuffer);
		putGet(v);
		// Writes through the view show up in bb, whose default byte order is big-endian.
		assertEquals(0x01020304, bb.getInt(0));
		assertTrue(SeabassNativeIOFactory.setFastMode(false));
		assertFalse(SeabassNativeIOFactory.isFastMode());
	}

	@Test
	public void byteBufferView() throws Exception {
		ByteBuffer bb = ByteBuffer.allocateDirect(64);
		NativeByteBuffer v = SeabassNativeIOFactory.newInstanceByteBuffer(bb);
		assertTrue(v instanceof MemoryByteBuffer);
		assertEquals(64, v.getLength());
		putGet(v);
		assertEquals(0x01020304, bb.getInt(0));
		bb.putLong(40, 77L);
		assertEquals(77L, v.getLong(40));
		// オフセット付きのビュー.
		NativeByteBuffer o = SeabassNativeIOFactory.newInstanceByteBuffer(bb, 48, 8);
		o.putShort(2, (short)0x0102);
		// View offset 2 maps to bb offset 48+2=50.
		assertEquals((short)0x0102, bb.getShort(50));
		try {
			// Offset 8 equals the view's length.
			o.putByte(8, (byte)1);
			fail();
		} catch(IllegalArgumentException e) {
		}
		// position and limit go straight to the shared ByteBuffer without the 48 offset, so v also
		// sees limit 20.
		o.position(5);
		o.limit(20);
		assertEquals(5, bb.position());
		assertEquals(20, v.limit());
		assertSame(bb, o.getByteBuffer());
	}
}
