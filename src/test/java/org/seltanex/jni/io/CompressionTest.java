/*
 * Round-trips generated data through Snappy, both on raw native addresses and as streams. It does
 * the same through LZO, as streams and as in-memory compressors fed in pieces. It then corrupts
 * the compressed bytes and checks that reading fails. The helpers build test data, drain streams
 * and write streams, and each one moves a single byte first so the one-byte read and write paths
 * run along with the array paths.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * 圧縮・解凍のテスト.
 */
public class CompressionTest {

	// 圧縮しにくい部分と圧縮しやすい部分が混ざったデータ.
	private static byte[] data(int len) {
		byte[] b = new byte[len];
		Random r = new Random(len);
		for(int i = 0; i < len; i ++) {
			// Alternates 1000-byte runs: even runs hold seeded random bytes and odd runs repeat
			// the cycle 0 to 12. Seeding by len makes the data repeatable.
			b[i] = (i / 1000) % 2 == 0 ? (byte)r.nextInt() : (byte)(i % 13);
		}
		return b;
	}

	// ストリームの内容を全て読み込み.
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[10000];
		// The first byte is read alone; on an empty stream the -1 would be written as 0xff, so
		// this helper is used only on non-empty data.
		int c = in.read();
		o.write(c);
		int n;
		while((n = in.read(b)) != -1) {
			o.write(b, 0, n);
		}
		in.close();
		return o.toByteArray();
	}

	// 圧縮ストリームに全て書き込み、圧縮結果を取得.
	private static byte[] writeAll(OutputStream out, ByteArrayOutputStream bo, byte[] d) throws IOException {
		// d needs at least one byte; the first byte goes through write(int) and the rest through
		// the array write.
		out.write(d[0]);
		out.write(d, 1, d.length - 1);
		out.close();
		return bo.toByteArray();
	}

	// 読み込み時のIOExceptionをチェック.
	private static void readFails(InputStream in) {
		try {
			readAll(in);
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void snappyAddresses() {
		byte[] d = data(100000);
		long src = DirectMemoryIO.malloc(d.length);
		DirectMemoryIO.putBinary(src, 0, d, 0, d.length);
		long dest = Snappy.createMaxCompressBuffer(d.length);
		int len = Snappy.compress(src, d.length, dest);
		assertTrue(len > 0 && len < d.length);
		long out = DirectMemoryIO.malloc(d.length);
		assertEquals(d.length, Snappy.decompress(dest, len, out));
		assertTrue(DirectMemoryIO.equals(src, 0, out, 0, d.length));
		// Overwriting the first 8 compressed bytes with 0xff must make decompress return -1 rather
		// than a length.
		DirectMemoryIO.memset(dest, (byte)-1, 8);
		assertEquals(-1, Snappy.decompress(dest, len, out));
		DirectMemoryIO.free(src);
		DirectMemoryIO.free(dest);
		DirectMemoryIO.free(out);
	}

	@Test
	public void snappyStreams() throws Exception {
		byte[] d = data(2500000);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] z = writeAll(new SnappyOutputStream(bo), bo, d);
		assertTrue(z.length < d.length);
		assertArrayEquals(d, readAll(new SnappyInputStream(new ByteArrayInputStream(z))));
		// A changed first byte of the stream must make reading throw IOException.
		z[0] = 'X';
		readFails(new SnappyInputStream(new ByteArrayInputStream(z)));
	}

	// 書き込みが失敗する親ストリーム.
	private static class FailStream extends OutputStream {
		boolean closed;

		@Override
		public void write(int b) throws IOException {
			throw new IOException();
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	@Test
	public void closeAfterParentFailure() throws Exception {
		// Every write to a parent throws; close must report the IOException and still close the
		// parent.
		FailStream[] p = {new FailStream(), new FailStream()};
		OutputStream[] out = {new SnappyOutputStream(p[0]), new LzoOutputStream(p[1])};
		for(int i = 0; i < out.length; i ++) {
			// This write must not throw, so the byte is held until close, and close then fails
			// when it passes the byte on.
			out[i].write(1);
			try {
				out[i].close();
				fail();
			} catch(IOException e) {
			}
			assertTrue(p[i].closed);
		}
	}

	@Test
	public void lzoStreams() throws Exception {
		byte[] d = data(100000);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] z = writeAll(new LzoOutputStream(bo), bo, d);
		assertTrue(z.length < d.length);
		assertArrayEquals(d, readAll(new LzoInputStream(new ByteArrayInputStream(z))));
		// チェックサム不一致.
		z[z.length - 1] ^= 1;
		readFails(new LzoInputStream(new ByteArrayInputStream(z)));
		// ヘッダ不正.
		z[z.length - 1] ^= 1;
		z[1] = 'X';
		readFails(new LzoInputStream(new ByteArrayInputStream(z)));
	}

	@Test
	public void lzoEmptyStream() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		new LzoOutputStream(bo).close();
		// An LZO stream closed with no data must read back as immediate end of stream.
		assertEquals(-1, new LzoInputStream(new ByteArrayInputStream(bo.toByteArray())).read());
	}

	// 圧縮データをpiece単位で解凍.
	private static NormalBuffer decompress(byte[] z, int piece) throws Exception {
		DecompressMemoryLzo de = new DecompressMemoryLzo();
		// Feeds z in slices of piece bytes, with a shorter last slice; for example, 2500 bytes
		// with piece 1024 go in as 1024, 1024 and 452.
		for(int i = 0; i < z.length; i += piece) {
			de.decompress(z, i, Math.min(piece, z.length - i));
		}
		return de.finish();
	}

	@Test
	public void lzoMemory() throws Exception {
		byte[] d = data(1200000);
		CompressMemoryLzo co = new CompressMemoryLzo();
		co.compress(d, 0, 1000);
		co.compress(d, 1000, d.length - 1000);
		NormalBuffer zb = co.finish();
		assertEquals(d.length, co.getSrcSize());
		// getSize is the compressed length, so toBinary(getSize()) takes just that prefix of the
		// buffer from finish.
		assertTrue(co.getSize() > 512 * 1024);
		byte[] z = zb.toBinary(co.getSize());
		// Slices of 1024 bytes and of 100000 bytes must both give the same data back.
		assertArrayEquals(d, decompress(z, 1024).toBinary());
		assertArrayEquals(d, decompress(z, 100000).toBinary());
		co.close();
		// NativeBufferから圧縮・解凍.
		NativeBuffer src = NativeRandomIO.createMemory(d.length);
		src.putBinary(0, d, 0, d.length);
		// The 16-byte output buffer is far smaller than the compressed result.
		co = new CompressMemoryLzo(new MemoryBuffer(16));
		co.compress(src, 0, 5000);
		co.compress(src, 5000, d.length - 5000);
		zb = co.finish();
		DecompressMemoryLzo de = new DecompressMemoryLzo();
		de.decompress(zb, 0, 7000);
		de.decompress(zb, 7000, co.getSize() - 7000);
		assertArrayEquals(d, de.finish().toBinary());
		// 長さ不足.
		try {
			decompress(java.util.Arrays.copyOf(z, z.length - 100), 65535);
			fail();
		} catch(IOException e) {
		}
		// adler32不一致.
		z[4] ^= 1;
		try {
			decompress(z, 65535);
			fail();
		} catch(IOException e) {
		}
		z[4] ^= 1;
		// A bad first byte must also be rejected.
		z[0] = 'X';
		try {
			decompress(z, 65535);
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void lzoMemoryIncompressible() throws Exception {
		byte[] d = new byte[600000];
		new Random(7).nextBytes(d);
		CompressMemoryLzo co = new CompressMemoryLzo();
		// Random data fed in 1010-byte pieces barely compresses, and the round trip must still
		// hold.
		for(int i = 0; i < d.length; i += 1010) {
			co.compress(d, i, Math.min(1010, d.length - i));
		}
		assertArrayEquals(d, decompress(co.finish().toBinary(co.getSize()), 65535).toBinary());
	}
}
