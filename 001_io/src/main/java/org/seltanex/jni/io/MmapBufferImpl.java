/*
 * Maps a byte range of a NativeRandomIO file into native memory and exposes it through the address
 * and length fields inherited from AbstractNativeBuffer. The constructor and reCreate both widen
 * the requested range to page boundaries, grow the file when the widened end passes its current
 * length, map the aligned range, and point address at the requested byte inside that mapping. Each
 * live mapping is registered in the file object's _mmapManager under seqNo and removed again by
 * clear, which flushes shared mappings before unmapping. reCreate keeps the option and file object
 * chosen at construction and only replaces the mapped range.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * mmap用バッファ.
 *
 */
class MmapBufferImpl extends AbstractNativeBuffer implements MmapBuffer {
	// mmapハンドル.
	protected long handle;
	// メモリ領域の先頭.
	protected long firstAddress;
	// メモリ領域の先頭からのメモリデータ長.
	protected int memoryLength;
	// mmap作成時の先頭からのデータ長.
	protected long offsetLength;
	// オプション値.
	protected int opt;
	// ファイルオブジェクト.
	protected NativeRandomIO io;
	// 通し番号情報.
	protected long seqNo;

	// コンストラクタプライベート.
	private MmapBufferImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param io
	 *            ファイルオブジェクトを設定します.
	 * @param offset
	 *            ファイル位置を設定します.
	 * @param length
	 *            読み込み長を設定します.
	 * @exception Exception
	 *                例外.
	 */
	protected MmapBufferImpl(NativeRandomIO io, long offset, int length) throws Exception {
		// A closed file is rejected before any native call; a negative offset or a non-positive
		// length is rejected next, so no mapping or file growth happens for bad input.
		if (io.isOpen() == false) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		} else if (offset < 0L || length <= 0) {
			throw new IllegalArgumentException(
					"mmap指定範囲は範囲外です(off:" + offset + " len:" + length + ")");
		}
		// 読み込み専用の場合は1(private)、それ以外は2(shared).
		final int opt = (io.getOption() == 0) ? 1 : 2;

		// ページ単位に合わせ、必要であればファイル長を拡張する.
		final long srcOffset = offset;
		// The caller's offset and length are kept here because the mapping itself starts earlier
		// and runs longer than what the caller asked for.
		final int srcLength = length;
		// addOffset is how far the requested offset lies past its page boundary; with a page size
		// of 4096 and offset 5000, the aligned offset is 4096 and addOffset is 904.
		final long addOffset = srcOffset - (offset = getOffsetToPageSize(offset));
		// The length plus that gap is rounded up to whole pages and allLen is the end of the
		// aligned range; continuing the example with length 100, 1004 rounds to 4096 and allLen is
		// 8192.
		final long allLen = (length = getLengthToPageSize(
				length + (int) addOffset)) + offset;
		// The file is lengthened to cover the whole aligned range before mapping it.
		if (NativeIO.getLength(io.handle) < allLen) {
			// データ長を設定.
			NativeIO.setLength(io.handle, allLen);
		}

		// mmap用メモリの獲得のための参照値を取得.
		final int mmapLength = NativeIO.mmapLength(srcLength);

		// out receives two values from createMmap: the start address of the mapping in slot 0 and
		// its handle in slot 1.
		final long[] out = new long[2];
		if (NativeIO.createMmap(out, io.handle, opt, offset, mmapLength) != 0) {
			throw new IOException(
					"Mmapの生成に失敗しました(name:" + io.getName()
							+ " off:" + offset + " len:" + length + ")");
		}
		// firstAddress keeps the real mapping start, which flush and close need, while address is
		// moved forward by addOffset so that reads start at the byte the caller asked for.
		final long addr = out[0];
		this.address = (addr) + addOffset;
		this.length = srcLength;
		this.handle = out[1];
		this.firstAddress = addr;
		this.memoryLength = mmapLength;
		this.offsetLength = allLen;
		this.opt = opt;
		this.io = io;
		// The sequence value read from the file object becomes the key under which this mapping is
		// registered, and clear removes it by the same key.
		this.seqNo = io._seq.get();
		io._mmapManager.put(seqNo, this);
	}

	/**
	 * GC Release.
	 */
	@Override
	protected void finalize() throws Exception {
		// clear still reads io to deregister the mapping, so io may only be dropped after it.
		clear();
		io = null;
	}

	/**
	 * バッファのクリアー.
	 */
	@Override
	public void clear() {
		// A zero firstAddress marks an already cleared buffer, so repeated calls do nothing.
		if (firstAddress != 0L) {
			if (opt == 2) {
				// 強制書き込み.
				NativeIO.flushMmap(firstAddress, memoryLength);
			}
			// After unmapping, every field is reset so that a later clear, flush or access sees
			// the cleared state.
			NativeIO.closeMmap(handle, firstAddress, memoryLength);
			this.handle = -1L;
			this.firstAddress = 0L;
			this.memoryLength = -1;
			this.address = 0L;
			this.length = 0;
			this.offsetLength = 0L;
			// Removing the entry keeps the file object's registry limited to mappings that are
			// still live.
			io._mmapManager.remove(Long.valueOf(seqNo));
			this.seqNo = -1L;
		}
	}

	/**
	 * 再生成.
	 * 
	 * @param offset
	 *            ファイル位置を設定します.
	 * @param length
	 *            読み込み長を設定します.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public void reCreate(long offset, int length) throws Exception {
		// Arguments are checked before clear, so a rejected call leaves the current mapping in
		// place.
		if (io.isOpen() == false) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		} else if (offset < 0L || length <= 0) {
			throw new IllegalArgumentException(
					"mmap指定範囲は範囲外です(off:" + offset + " len:" + length + ")");
		}
		// The old mapping is released first; if the new createMmap call fails, the object is left
		// cleared.
		clear();

		final long srcOffset = offset;
		final int srcLength = length;
		// Same page rounding as in the constructor; opt and io are reused unchanged.
		final long addOffset = srcOffset - (offset = getOffsetToPageSize(offset));
		final long allLen = (length = getLengthToPageSize(
				length + (int) addOffset)) + offset;
		if (NativeIO.getLength(io.handle) < allLen) {
			// データ長を設定.
			NativeIO.setLength(io.handle, allLen);
		}

		// mmap用メモリの獲得のための参照値を取得.
		final int mmapLength = NativeIO.mmapLength(srcLength);

		final long[] out = new long[2];
		if (NativeIO.createMmap(out, io.handle, opt, offset, mmapLength) != 0) {
			throw new IOException(
					"Mmapの生成に失敗しました(name:" + io.getName()
							+ " off:" + offset + " len:" + length + ")");
		}
		final long addr = out[0];
		this.address = (addr) + addOffset;
		this.length = srcLength;
		this.handle = out[1];
		this.firstAddress = addr;
		this.memoryLength = mmapLength;
		this.offsetLength = allLen;
		// The new mapping is registered under a freshly read sequence value, because clear removed
		// the old entry.
		this.seqNo = io._seq.get();
		io._mmapManager.put(seqNo, this);
	}

	/**
	 * 強制的に書き込み.
	 */
	@Override
	public void flush() throws Exception {
		// A read-only mapping returns at once, even when it has already been cleared.
		if (opt == 1) {
			// 読み込み専用の場合は、データ反映しない.
			return;
		} else if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if (io.isOpen() == false) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}
		// データ反映.
		if (NativeIO.flushMmap(firstAddress, memoryLength) != 0) {
			throw new IOException("mmap強制書き込みに失敗しました");
		}
	}

	/**
	 * ファイルオブジェクトを取得.
	 * 
	 * @return NativeRandomIO ファイルオブジェクトが返されます.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public NativeRandomIO getFileObject() throws Exception {
		// io is only null after finalize has run.
		if (io == null) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}
		return io;
	}

	/**
	 * ファイルオブジェクトのクローズチェック.
	 * 
	 * @return boolean ファイルオブジェクトがクローズされている場合はtrueが返されます.
	 */
	@Override
	public boolean isFileClose() {
		return !io.isOpen();
	}

	/**
	 * mmapオプション値を取得.
	 * 
	 * @return int mmapのオプション値が返されます.
	 */
	@Override
	public int getOption() {
		return opt;
	}

	/**
	 * mmap作成時の先頭からのデータ長を取得.
	 * 
	 * @return long データ長が返されます.
	 */
	@Override
	public long getOffsetLength() {
		return offsetLength;
	}

	/**
	 * 書き込みモードかチェック.
	 * 
	 * @param mode
	 *            modeを設定します.
	 */
	@Override
	protected void check(final boolean mode) {
		// mode true asks for write access, which a mapping with option 1 refuses; any access is
		// refused once the file is closed.
		if (io.isOpen() == false) {
			throw new IllegalStateException("mmap参照先のファイルは既にクローズされています");
		} else if (mode && opt == 1) {
			throw new IllegalStateException("mmapアクセス条件は、読み込み専用です");
		}
	}

	// ページサイズ.
	private static final int _pageSize = NativeRandomIO.getPageFileLength();
	/**
	 * The mask arithmetic below assumes the page size is a power of two equal to one shifted left
	 * by _pageShift.
	 */
	private static final int _pageShift = NativeRandomIO.getPageFileShift();
	private static final int _pageMask = _pageSize - 1;
	/**
	 * getLengthToPageSize adds one page when the low bits are non-zero (negating the remainder and
	 * shifting right by 31 gives -1, masked to 1), so with 4096-byte pages 1004 becomes 4096 and
	 * 8192 stays 8192; getOffsetToPageSize clears the low bits, so 5000 becomes 4096.
	 */
	private static final int _pageNMask = ~_pageMask;

	/**
	 * ページサイズを取得.
	 * 
	 * @param size
	 *            ソースのサイズ.
	 * @return int ページサイズが返されます.
	 */
	protected static final int getLengthToPageSize(final int size) {
		// 端数がある場合は1ページ分切り上げる.
		return ((((size & _pageNMask) >> _pageShift) +
				(1 & ((((size & _pageMask) - ((size & _pageMask) << 1)) >> 31))))) * _pageSize;
	}

	/**
	 * ページ単位のoffsetを取得.
	 * 
	 * @param offset
	 *            対象のoffset値を設定します.
	 * @return long ページ単位のoffsetデータが返されます.
	 */
	protected static final long getOffsetToPageSize(final long offset) {
		// ページ境界に切り捨てる.
		return (((offset & (~((long) _pageMask)))) >> _pageShift) * _pageSize;
	}

}
