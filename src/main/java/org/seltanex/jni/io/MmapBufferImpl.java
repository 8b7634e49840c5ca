/*
 * Maps a range of a NativeRandomIO file into memory and exposes it as a NativeBuffer. The
 * requested offset is rounded down and the length up to page boundaries, and the file is extended
 * if that range reaches past its end. address and length are then set so callers see exactly the
 * requested bytes inside the wider mapping. Each live mapping is registered in the file's
 * _mmapManager under seqNo, and clear removes it again after flushing writable mappings and
 * unmapping. reCreate clears and maps a new range with the same option and file.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * MmapBufferマスター引数を継承したデータ.
 *  
 * 
 */
class MmapBufferImpl extends AbstractNativeBuffer implements MmapBuffer {
	private MmapBufferImpl() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param io
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	protected MmapBufferImpl(NativeRandomIO io, long offset, int length)
		throws Exception {
		if(!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}else if(offset < 0 || length <= 0) {
			throw new IllegalArgumentException("mmap指定範囲は範囲外です(off:" + offset + " len:" + length + ")");
		}
		// mmap page単位に調整する.
		// opt: 1=読み込み専用, 2=読み書き.
		int opt = (io.getOption() == NativeRandomIO.OPT_READ) ? OPT_READ : OPT_WRITE;
		// Worked example with a 4096-byte page: offset 5000 and length 100 give a page offset of
		// 4096 and an addOffset of 904. The 1004 bytes then round up to 4096, so allLen is 8192.
		final long srcOffset = offset;
		final int srcLength = length;
		offset = getOffsetToPageSize(offset);
		final long addOffset = srcOffset - offset;
		length = getLengthToPageSize(length + (int)addOffset);
		final long allLen = offset + length;
		
		// ファイルサイズが小さい場合は、設定する.
		if(NativeIO.getLength(io.handle) < allLen) {
			// Grows the file so the whole page-rounded range exists before it is mapped.
			NativeIO.setLength(io.handle, allLen);
		}
		// mmap用の使用メモリ量を取得.
		int mmapLength = NativeIO.mmapLength(srcLength);
		
		
		long[] out = new long[2];
		if(NativeIO.createMmap(out, io.handle, opt, offset, mmapLength) != 0) {
			throw new IOException("Mmapの生成に失敗しました(name:" +
				io.getName() + " off:" + offset + " len:" + length + ")");
		}
		final long addr = out[0];
		// address skips addOffset into the mapping, so offset 0 of this buffer is the requested
		// file offset. firstAddress and memoryLength keep the mapping itself for flush and unmap.
		address = addr + addOffset;
		this.length = srcLength;
		handle = out[1];
		this.firstAddress = addr;
		this.memoryLength = mmapLength;
		this.offsetLength = allLen;
		this.opt = opt;
		this.io = io;
		seqNo = io._seq.get();
		io._mmapManager.put(seqNo, this);
	}
	
	@Override
	protected void finalize() throws Exception {
		clear();
		io = null;
	}
	
	public void clear() {
		// A firstAddress of 0 marks a cleared buffer, so repeated clear calls, including the one
		// from finalize, do nothing.
		if(firstAddress != 0L) {
			if(opt == OPT_WRITE) {
				// クローズ時に明示的にflushする.
				NativeIO.flushMmap(firstAddress, memoryLength);
			}
			NativeIO.closeMmap(handle, firstAddress, memoryLength);
			handle = -1L;
			firstAddress = 0L;
			memoryLength = -1;
			address = 0L;
			length = 0;
			offsetLength = 0L;
			io._mmapManager.remove(seqNo);
			seqNo = -1L;
		}
	}
	
	@Override
	public void reCreate(long offset, int length) throws Exception {
		if(!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}else if(offset < 0 || length <= 0) {
			throw new IllegalArgumentException("mmap指定範囲は範囲外です(off:" + offset + " len:" + length + ")");
		}
		// The old mapping is released first, so if the new mapping fails this object stays
		// cleared.
		clear();
		
		// mmap page単位に調整する.
		final long srcOffset = offset;
		final int srcLength = length;
		offset = getOffsetToPageSize(offset);
		final long addOffset = srcOffset - offset;
		length = getLengthToPageSize(length + (int)addOffset);
		final long allLen = offset + length;
		if(NativeIO.getLength(io.handle) < allLen) {
			NativeIO.setLength(io.handle, allLen);
		}
		// mmap用の使用メモリ量を取得.
		int mmapLength = NativeIO.mmapLength(srcLength);
		
		long[] out = new long[2];
		if(NativeIO.createMmap(out, io.handle, opt, offset, mmapLength) != 0) {
			throw new IOException("Mmapの生成に失敗しました(name:" +
				io.getName() + " off:" + offset + " len:" + length + ")");
		}
		final long addr = out[0];
		address = addr + addOffset;
		this.length = srcLength;
		handle = out[1];
		this.firstAddress = addr;
		this.memoryLength = mmapLength;
		this.offsetLength = allLen;
		seqNo = io._seq.get();
		io._mmapManager.put(seqNo, this);
	}
	
	@Override
	public void flush() throws Exception {
		if(opt == OPT_READ) {
			return;
		}
		if(address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}else if(!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}
		if(NativeIO.flushMmap(firstAddress, memoryLength) != 0) {
			throw new IOException("mmap強制書き込みに失敗しました");
		}
	}
	
	@Override
	public NativeRandomIO getFileObject() throws Exception {
		if(io == null) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}
		return io;
	}
	
	@Override
	public boolean isFileClose() {
		return !io.isOpen();
	}
	
	@Override
	public int getOption() {
		return opt;
	}
	
	@Override
	public long getOffsetLength() {
		return offsetLength;
	}
	
	/**
	 * バッファチェック処理.
	 * 
	 * @param mode
	 *            [true]の場合は、管理バッファ変更時にチェックされます.
	 */
	protected void check(boolean mode) {
		if(!io.isOpen()) {
			throw new IllegalStateException("mmap参照先のファイルは既にクローズされています");
		}
		if(mode && opt == OPT_READ) {
			throw new IllegalStateException("mmapアクセス条件は、読み込み専用です");
		}
	}

	/**
	 * PAGEサイズ/シフト/マスク/否定取得コード.
	 */
	private static final int _pageSize = NativeRandomIO.getPageFileLength();
	private static final int _pageShift = NativeRandomIO.getPageFileShift();
	private static final int _pageMask = _pageSize - 1;
	private static final int _pageNMask = ~_pageMask;
	
	/**
	 * PAGESize単位から、offset取得.
	 * 
	 * @param offset
	 * @return
	 */
	protected static final long getOffsetToPageSize(long offset) {
		// Rounds down to a page multiple by clearing the low bits: with a 4096-byte page, 5000
		// becomes 4096.
		return ((offset & (~_pageMask)) >> _pageShift) * _pageSize;
	}
	
	/**
	 * PAGESize単位から、bufferSize取得.
	 * 
	 * @param size
	 * @return
	 */
	protected static final int getLengthToPageSize(int size) {
		// Rounds up to a page multiple: whole pages plus one more page when any low bits remain. x
		// - 2x is negative only for a non-zero x, so its sign bit yields that extra 1. With a
		// 4096-byte page, 1004 gives 4096, 4096 stays 4096 and 5000 gives 8192.
		return (((size & _pageNMask) >> _pageShift) +
			((((size & _pageMask) - ((size & _pageMask) << 1)) >> 31) & 0x01)) * _pageSize;
	}
	
	// mmapのmasterとなる値.
	protected long handle;
	/**
	 * Start of the whole mapping returned by createMmap; it is 0 once cleared.
	 */
	protected long firstAddress;
	/**
	 * Mapped size passed to flushMmap and closeMmap.
	 */
	protected int memoryLength;
	/**
	 * End of the mapped range in the file: the page offset plus the rounded length.
	 */
	protected long offsetLength;
	protected int opt;
	protected NativeRandomIO io;
	protected long seqNo;

}
