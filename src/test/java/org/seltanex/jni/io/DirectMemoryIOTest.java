/*
 * Exercises the native memory helpers: allocation, typed reads and writes, realloc, copy and
 * compare, search, FNV-1a hashing and compaction. It also checks the library version string and
 * the page size. The test expects DirectMemoryIO to store multi-byte values big-endian, while
 * FastDirectMemoryIO and NativeIO use the machine order and are checked against each other.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import java.nio.ByteOrder;

import org.junit.Test;

/**
 * メモリ操作・バージョン・ページサイズのテスト.
 */
public class DirectMemoryIOTest {

	@Test
	public void rawMemory() {
		long p = DirectMemoryIO.malloc(16);
		DirectMemoryIO.memset(p, (byte)7, 16);
		assertEquals(7, DirectMemoryIO.get(p, 15));
		// ビッグエンディアン.
		DirectMemoryIO.putInt(p, 0, 0x01020304);
		assertEquals(1, DirectMemoryIO.get(p, 0));
		assertEquals(0x01020304, DirectMemoryIO.getInt(p, 0));
		DirectMemoryIO.putLong(p, 8, -5L);
		assertEquals(-5L, DirectMemoryIO.getLong(p, 8));
		DirectMemoryIO.putShort(p, 4, (short)0x0a0b);
		assertEquals(0x0a, DirectMemoryIO.get(p, 4));
		DirectMemoryIO.putChar(p, 6, 'z');
		assertEquals('z', DirectMemoryIO.getChar(p, 6));
		DirectMemoryIO.putDouble(p, 8, 0.5d);
		assertEquals(0.5d, DirectMemoryIO.getDouble(p, 8), 0d);
		DirectMemoryIO.putFloat(p, 0, 3.5f);
		assertEquals(3.5f, DirectMemoryIO.getFloat(p, 0), 0f);
		DirectMemoryIO.putBoolean(p, 4, true);
		assertTrue(DirectMemoryIO.getBoolean(p, 4));
		// マシンのバイト順.
		FastDirectMemoryIO.putInt(p, 0, 0x01020304);
		// In native order the lowest address holds 1 on a big-endian machine and 4 on a
		// little-endian one.
		int first = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 : 4;
		assertEquals(first, FastDirectMemoryIO.get(p, 0));
		assertEquals(0x01020304, FastDirectMemoryIO.getInt(p, 0));
		assertEquals(0x01020304, NativeIO.getInt(p));
		FastDirectMemoryIO.putLong(p, 8, 0x0102030405060708L);
		assertEquals(0x0102030405060708L, NativeIO.getLong(p + 8));
		NativeIO.putShort(p + 4, (short)-3);
		assertEquals((short)-3, FastDirectMemoryIO.getShort(p, 4));
		NativeIO.putChar(p + 6, 'q');
		assertEquals('q', FastDirectMemoryIO.getChar(p, 6));
		NativeIO.putByte(p + 3, (byte)-1);
		assertEquals((byte)-1, NativeIO.getByte(p + 3));
		// realloc(2つの形式).
		p = DirectMemoryIO.realloc(p, 32);
		assertEquals(0x0102030405060708L, FastDirectMemoryIO.getLong(p, 8));
		// The test expects only the first 8 bytes to survive realloc(p, 8, 24), with bytes 8 to 23
		// reading as zero.
		p = DirectMemoryIO.realloc(p, 8, 24);
		assertEquals(0L, DirectMemoryIO.getLong(p, 8));
		assertEquals(0L, DirectMemoryIO.getLong(p, 16));
		assertEquals((short)-3, FastDirectMemoryIO.getShort(p, 4));
		long q = DirectMemoryIO.malloc(24);
		DirectMemoryIO.memcpy(q, p, 24);
		assertTrue(DirectMemoryIO.equals(p, 0, q, 0, 24));
		DirectMemoryIO.put(q, 20, (byte)1);
		assertFalse(DirectMemoryIO.equals(p, 0, q, 0, 24));
		// Bytes 2 to 9 still match, since only byte 20 of q changed.
		assertTrue(DirectMemoryIO.equals(p, 2, q, 2, 8));
		DirectMemoryIO.free(q);
		DirectMemoryIO.free(p);
	}

	@Test
	public void searchHashCompact() {
		byte[] s = "abcabcab".getBytes();
		long p = DirectMemoryIO.malloc(s.length);
		DirectMemoryIO.putBinary(p, 0, s, 0, s.length);
		byte[] b = new byte[3];
		DirectMemoryIO.getBinary(p, 5, b, 0, 3);
		assertEquals("cab", new String(b));
		// FNV-1a 64bit.
		assertEquals(0xcbf29ce484222325L, DirectMemoryIO.fnv64(p, 0, 0));
		// An empty range gives the FNV offset basis.
		assertEquals(0xaf63dc4c8601ec8cL, DirectMemoryIO.fnv64(p, 0, 1));
		// Equal bytes give equal hashes wherever they sit, here 'abc' at 0 and at 3.
		assertEquals(DirectMemoryIO.fnv64(p, 0, 3), DirectMemoryIO.fnv64(p, 3, 3));
		// Searching from 1 up to 8 finds 'abc' at 3; from 4 no whole match fits before 8.
		assertEquals(3, DirectMemoryIO.indexOf(p, 1, 8, "abc".getBytes()));
		assertEquals(-1, DirectMemoryIO.indexOf(p, 4, 8, "abc".getBytes()));
		// lastIndexOf searches backward from the given position: from 7 'abc' is found at 3, a
		// start of 9 past the end still finds 'ab' at 6, and starts of 2 and 1 find 'ab' at 0.
		assertEquals(3, DirectMemoryIO.lastIndexOf(p, 7, 8, "abc".getBytes()));
		assertEquals(6, DirectMemoryIO.lastIndexOf(p, 9, 8, "ab".getBytes()));
		assertEquals(3, DirectMemoryIO.lastIndexOf(p, 5, 8, "ab".getBytes()));
		assertEquals(0, DirectMemoryIO.lastIndexOf(p, 2, 8, "ab".getBytes()));
		assertEquals(0, DirectMemoryIO.lastIndexOf(p, 1, 8, "ab".getBytes()));
		// 5から末尾までの3byteを先頭に移動.
		assertFalse(DirectMemoryIO.compact(p, 5, 8, 4));
		assertTrue(DirectMemoryIO.compact(p, 5, 8, 3));
		assertEquals('c', DirectMemoryIO.get(p, 0));
		assertEquals('b', DirectMemoryIO.get(p, 2));
		DirectMemoryIO.free(p);
	}

	@Test
	public void versionAndPageSize() {
		assertEquals("1.0.3", SeaBassNativeIO.getVersion());
		// The page size must match that of Unsafe and equal 1 shifted by the reported shift, for
		// example 4096 and 12.
		int page = Unsafe.unsafe.pageSize();
		assertEquals(page, NativeRandomIO.getPageFileLength());
		assertEquals(page, 1 << NativeRandomIO.getPageFileShift());
	}
}
