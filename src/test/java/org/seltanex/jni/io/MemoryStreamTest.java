/*
 * Writes 10000 bytes to a MemoryOutputStream with bulk and single-byte writes, then checks
 * toByteArray, writeTo and toNativeBuffer. It reads the NativeBuffer back with MemoryInputStream.
 * After close, both streams must throw IOException.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * メモリストリームのテスト.
 */
public class MemoryStreamTest {

	@Test
	public void memoryStreams() throws Exception {
		byte[] d = new byte[10000];
		for(int i = 0; i < d.length; i ++) {
			// Multiplying by 31 and truncating gives a varied byte pattern.
			d[i] = (byte)(i * 31);
		}
		MemoryOutputStream out = new MemoryOutputStream();
		out.write(d, 0, 5000);
		for(int i = 5000; i < d.length; i ++) {
			out.write(d[i]);
		}
		assertArrayEquals(d, out.toByteArray());
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		out.writeTo(bo);
		assertArrayEquals(d, bo.toByteArray());
		NativeBuffer nb = out.toNativeBuffer();
		assertEquals(10000, nb.getLength());
		assertArrayEquals(d, nb.toBinary());
		// NativeBufferをストリームとして読み込み.
		MemoryInputStream in = new MemoryInputStream(nb);
		assertEquals(d[0] & 0xff, in.read());
		byte[] b = new byte[20000];
		// After one byte has been read, only 9999 remain, even though b holds 20000.
		assertEquals(9999, in.read(b));
		assertEquals(d[9999], b[9998]);
		assertEquals(0, in.available());
		// The stream is exhausted, so the read returns -1.
		assertEquals(-1, in.read(b));
		in.close();
		try {
			in.read();
			fail();
		} catch(IOException e) {
		}
		out.close();
		try {
			out.write(1);
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void smallSizeGrowsByBytes() throws Exception {
		// Starts at capacity 100, and the 1000 single writes must grow past it.
		MemoryOutputStream out = new MemoryOutputStream(100);
		for(int i = 0; i < 1000; i ++) {
			out.write(i);
		}
		byte[] b = out.toByteArray();
		assertEquals(1000, b.length);
		// write(int) keeps the low 8 bits, so 999 is stored as (byte)999.
		assertEquals((byte)999, b[999]);
		assertEquals((byte)100, b[100]);
	}
}
