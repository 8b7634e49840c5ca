/*
 * Tests file access through NativeRandomIO in normal and fast mode, memory-mapped regions over it,
 * and the native input, output and mmap input streams. The results are checked against files read
 * by the JDK. Each test works in a temporary folder. Fast mode is a static factory flag, so
 * normalMode resets it after every test. The helpers randomIO and mmapWrite hold the checks shared
 * by the normal and fast variants.
 */
package org.seltanex.jni.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ファイルIOのテスト.
 */
public class FileIOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void normalMode() {
		// Without this reset, a fast-mode test would change which classes later tests get from the
		// factory.
		SeabassNativeIOFactory.setFastMode(false);
	}

	// テストデータ.
	private static byte[] data(int len) {
		byte[] b = new byte[len];
		for(int i = 0; i < len; i ++) {
			// Adding i/256 keeps the pattern from repeating every 256 bytes.
			b[i] = (byte)(i * 7 + i / 256);
		}
		return b;
	}

	// 別の読み込みでファイルの指定位置を取得.
	private static byte[] readAt(File f, long pos, int len) throws IOException {
		// RandomAccessFile shows what reached the file, independent of the library under test.
		byte[] b = new byte[len];
		try(RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(pos);
			r.readFully(b);
		}
		return b;
	}

	// シーク位置と現在位置での読み書き.
	private static void randomIO(NativeRandomIO io) throws Exception {
		NativeBuffer b = NativeRandomIO.createMemory(16);
		b.putBinary(0, "0123456789abcdef".getBytes(), 0, 16);
		// Writes '456789' at 100 and leaves the seek at 106; the next write continues there with
		// '01', making the file 108 bytes long.
		io.write(b, 100L, 4, 6);
		assertEquals(106L, io.getSeek());
		io.write(b, 0, 2);
		assertEquals(108L, io.length());
		NativeBuffer r = NativeRandomIO.createMemory(16);
		// Reads those 8 bytes back into r at buffer offset 8.
		assertEquals(8, io.read(r, 100L, 8, 8));
		assertEquals("45678901", new String(r.toBinary(), 8, 8));
		io.length(50L);
		assertEquals(50L, io.length());
		io.fsync();
		b.clear();
		r.clear();
	}

	@Test
	public void randomAccessFile() throws Exception {
		File f = new File(tmp.getRoot(), "r.dat");
		NativeRandomIO io = SeabassNativeIOFactory.newInstanceRandomIO(NativeRandomIO.OPT_WRITE, f.getPath());
		assertEquals(f.getCanonicalPath(), io.getName());
		assertTrue(io.isOpen());
		randomIO(io);
		// offset以降にlength分が無いバッファは不可.
		NativeBuffer b = NativeRandomIO.createMemory(16);
		try {
			// Buffer offset 1 plus length 16 runs past the 16-byte buffer, so both read and write
			// must refuse it.
			io.read(b, 0L, 1, 16);
			fail();
		} catch(IllegalArgumentException e) {
		}
		try {
			io.write(b, 0L, 1, 16);
			fail();
		} catch(IllegalArgumentException e) {
		}
		io.close();
		assertFalse(io.isOpen());
		// The truncation to 50 bytes made in randomIO persists after close.
		assertEquals(50L, f.length());
		try {
			io.length();
			fail();
		} catch(IOException e) {
		}
		try {
			// Opening a missing file read-only must fail.
			SeabassNativeIOFactory.newInstanceRandomIO(NativeRandomIO.OPT_READ, new File(tmp.getRoot(), "none").getPath());
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void fastRandomAccessFile() throws Exception {
		SeabassNativeIOFactory.setFastMode(true);
		File f = new File(tmp.getRoot(), "f.dat");
		NativeRandomIO io = SeabassNativeIOFactory.newInstanceRandomIO(NativeRandomIO.OPT_WRITE, f.getPath());
		assertTrue(io instanceof FastNativeRandomIO);
		randomIO(io);
		// Maps 100 bytes at 5000, so the int at buffer offset 1 lands at file position 5001 and
		// reads back in the order 10, 11, 12, 13.
		MmapBuffer m = io.createMmap(5000L, 100);
		assertTrue(m instanceof FastMmapBufferImpl);
		m.putInt(1, 0x0a0b0c0d);
		io.close();
		assertArrayEquals(new byte[]{10, 11, 12, 13}, readAt(f, 5001L, 4));
		NativeFastRandomIO o = new NativeFastRandomIO(1, f.getPath());
		// The test expects option 1 passed to the constructor to read back as 2 from getOption.
		assertEquals(2, o.getOption());
		NativeBuffer b = NativeRandomIO.createMemory(4);
		assertEquals(4, o.read(b, 5001L, 0, 4));
		assertEquals(0x0a0b0c0d, b.getInt(0));
		MmapBuffer m2 = o.createMmap(5001L, 4);
		assertEquals(0x0a0b0c0d, m2.getInt(0));
		o.close();
		// Closing o clears the mapping made from it.
		assertTrue(m2.isClear());
	}

	// mmap領域への書き込み.
	private static void mmapWrite(File f, NativeRandomIO io) throws Exception {
		// 4000 bytes at 5000 cover file bytes 5000 to 8999, so buffer byte 3999 is file byte 8999.
		MmapBuffer m = io.createMmap(5000L, 4000);
		assertEquals(4000, m.getLength());
		m.putLong(3, 0x0102030405060708L);
		m.putByte(3999, (byte)99);
		// flush writes the mapping back, so RandomAccessFile then sees the bytes.
		m.flush();
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, readAt(f, 5003L, 8));
		assertEquals(99, readAt(f, 8999L, 1)[0]);
		// 窓の移動.
		m.reCreate(20000L, 10);
		// Moving the window to 20000 lengthens the file when the mapping reaches past its end.
		m.putShort(0, (short)0x0506);
		m.flush();
		assertArrayEquals(new byte[]{5, 6}, readAt(f, 20000L, 2));
		// ファイルクローズで全てのmmapがクリアされる.
		MmapBuffer m2 = io.createMmap(0L, 10);
		io.close();
		assertTrue(m.isClear());
		assertTrue(m2.isClear());
	}

	@Test
	public void mappedRegion() throws Exception {
		File f = new File(tmp.getRoot(), "m.dat");
		NativeRandomIO io = new NativeRandomIO(NativeRandomIO.OPT_WRITE, f.getPath());
		MmapBuffer m = io.createMmap(5000L, 4000);
		assertTrue(m instanceof MmapBufferImpl);
		// Clearing this mapping leaves the file open for the new mappings made in mmapWrite.
		m.clear();
		mmapWrite(f, io);
		// 読み込み専用ファイルのmmapは書き込み不可.
		NativeRandomIO r = new NativeRandomIO(NativeRandomIO.OPT_READ, f.getPath());
		MmapBuffer rm = r.createMmap(5003L, 8);
		// A read-only file gives option 1, and it still reads the bytes that mmapWrite put at
		// 5003.
		assertEquals(1, rm.getOption());
		assertEquals(0x0102030405060708L, rm.getLong(0));
		try {
			rm.putByte(0, (byte)1);
			fail();
		} catch(IllegalStateException e) {
		}
		r.close();
		try {
			// Mapping a closed file throws IOException.
			r.createMmap(0L, 8);
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void fastMappedRegion() throws Exception {
		SeabassNativeIOFactory.setFastMode(true);
		File f = new File(tmp.getRoot(), "fm.dat");
		mmapWrite(f, SeabassNativeIOFactory.newInstanceRandomIO(NativeRandomIO.OPT_WRITE, f.getPath()));
	}

	@Test
	public void fileStreams() throws Exception {
		File f = new File(tmp.getRoot(), "s.dat");
		byte[] d = data(10000);
		NativeOutputStream out = new NativeOutputStream(f.getPath());
		out.write(d[0]);
		out.write(d, 1, 9999);
		out.close();
		assertArrayEquals(d, Files.readAllBytes(f.toPath()));
		NativeInputStream in = new NativeInputStream(f.getPath());
		assertEquals(10000L, in.length());
		assertEquals(d[0] & 0xff, in.read());
		// 読み込み位置から移動.
		assertEquals(10L, in.skip(10L));
		// After reading byte 0 and skipping 10, the next read returns d[11].
		assertEquals(d[11] & 0xff, in.read());
		assertEquals(10000 - 12, in.available());
		byte[] b = new byte[5000];
		assertEquals(5000, in.read(b));
		assertEquals(d[12], b[0]);
		assertEquals(d[5011], b[4999]);
		NativeBuffer nb = NativeRandomIO.createMemory(8000);
		// From position 5012 this backward skip is expected to land at 0, as readBuffer then
		// starts with d[0].
		in.skip(-5013L);
		// readBuffer fills all 8000 bytes, leaving 2000 of 10000 available.
		assertEquals(8000, in.readBuffer(nb));
		assertEquals(d[0], nb.getByte(0));
		assertEquals(2000, in.available());
		assertEquals(d[8000] & 0xff, in.read());
		in.close();
		try {
			in.read();
			fail();
		} catch(IOException e) {
		}
		// 既存ファイルを残して先頭に書き込み.
		out = new NativeOutputStream(false, f.getPath());
		out.write(new byte[]{1, 2, 3});
		out.close();
		assertEquals(10000L, f.length());
		assertArrayEquals(new byte[]{1, 2, 3, d[3]}, readAt(f, 0L, 4));
		// 既存ファイルを切り詰め.
		out = new NativeOutputStream(f.getPath());
		out.write(new byte[]{4, 5});
		// Appends the first byte of nb, which is d[0].
		assertEquals(1, out.writeBuffer(nb, 0, 1));
		out.close();
		assertArrayEquals(new byte[]{4, 5, d[0]}, Files.readAllBytes(f.toPath()));
		// 書き込み失敗はIOException、closeはファイルを閉じる.
		out = new NativeOutputStream("/dev/full");
		out.write(1);
		try {
			out.flush();
			fail();
		} catch(IOException e) {
		}
		try {
			out.close();
			fail();
		} catch(IOException e) {
		}
		try {
			out.length();
			fail();
		} catch(IOException e) {
		}
		try {
			// A missing file gives the NotFileException subtype.
			new NativeInputStream(new File(tmp.getRoot(), "none").getPath());
			fail();
		} catch(NotFileException e) {
		}
	}

	@Test
	public void mappedInputStream() throws Exception {
		File f = new File(tmp.getRoot(), "mi.dat");
		byte[] d = data(10000);
		Files.write(f.toPath(), d);
		NativeMmapInputStream in = new NativeMmapInputStream(f.getPath());
		assertEquals(10000, in.getLength());
		// The whole file is mapped, so the address plus 9999 reads the last byte directly.
		assertEquals(d[9999], DirectMemoryIO.get(in.getAddress(), 9999));
		assertEquals(d[0] & 0xff, in.read());
		assertEquals(9998L, in.skip(9998L));
		assertEquals(1, in.available());
		assertEquals(d[9999] & 0xff, in.read());
		assertEquals(-1, in.read());
		// At end of file read returns -1, and a skip of -3 moves back to 9997.
		assertEquals(-3L, in.skip(-3L));
		assertEquals(d[9997] & 0xff, in.read());
		in.close();
		try {
			// After close getAddress throws IOException.
			in.getAddress();
			fail();
		} catch(IOException e) {
		}
		try {
			new NativeMmapInputStream(new File(tmp.getRoot(), "none").getPath());
			fail();
		} catch(NotFileException e) {
		}
	}
}
