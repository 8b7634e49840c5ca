/*
 * Maps part of an open NativeRandomIO file into memory so it can be read and written as a native
 * buffer. The requested offset is moved to an offset from MmapBufferImpl.getOffsetToPageSize, and
 * dOff is the gap between the two. address is set dOff bytes into the mapping, so callers see
 * exactly the range they asked for. Each live mapping registers itself in the file's _mmapManager
 * under a number read from io._seq. clear flushes writable maps, closes the mapping and
 * unregisters it. reCreate repeats the constructor's steps after clear and keeps the original opt.
 */
package org.seltanex.jni.io;

import java.io.IOException;

/**
 * mmapバッファ.
 */
class FastMmapBufferImpl extends AbstractFastNativeBuffer implements MmapBuffer {
	/**
	 * ハンドル.
	 */
	protected long handle;

	/**
	 * 最初のアドレス値.
	 */
	protected long firstAddress;

	/**
	 * 確保したメモリ情報.
	 */
	protected int memoryLength;

	/**
	 * オフセット長.
	 */
	protected long offsetLength;

	/**
	 * オプション.
	 */
	protected int opt;

	/**
	 * 対象のIO.
	 */
	protected NativeRandomIO io;

	/**
	 * シーケンス番号.
	 */
	protected long seqNo;

	/**
	 * コンストラクタ.
	 */
	private FastMmapBufferImpl() {
		super();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param io
	 * @param off
	 * @param len
	 * @throws Exception
	 */
	protected FastMmapBufferImpl(NativeRandomIO io, long off, int len) throws Exception {
		super();

		// The open check comes first, so a closed file throws IOException before the range is
		// checked.
		if (!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		} else if (off < 0 || len <= 0) {
			throw new IllegalArgumentException("mmap指定範囲は範囲外です(off:" + off + " len:" + len + ")");
		}

		// mmapオプション(ファイルが読み込み専用(0)なら1、それ以外は2).
		final int opt = io.getOption() == NativeRandomIO.OPT_READ ? OPT_READ : OPT_WRITE;

		// mmapを行う長さとOffsetを行う[PAGE_SIZE]単位に合わせる.
		final long srcOff = off;
		final int srcLen = len;

		// mmapのオフセットを設定.
		off = MmapBufferImpl.getOffsetToPageSize(off);

		// 変動分のオフセットとmmapサイズを[PAGE_SIZE]単位に合わせる.
		final long dOff = srcOff - off;
		// Adding dOff keeps the requested end inside the window; for example, if offset 5000 is
		// moved to 4096, dOff is 904 and 904 is added to len before it is adjusted.
		len = MmapBufferImpl.getLengthToPageSize(len + (int) dOff);

		// ファイル拡張.
		long w = off + len;
		// Grows the file to off + len when the mapped window would run past its current end.
		if (NativeIO.getLength(io.handle) < w) {
			NativeIO.setLength(io.handle, w);
		}

		// mmapするメモリ長を取得.
		int mmapLen = NativeIO.mmapLength(srcLen);

		// 実際にmmapメモリを作成.
		long[] slot = new long[2];
		// A nonzero return means failure; on success slot[0] receives the mapping address and
		// slot[1] its handle.
		if (NativeIO.createMmap(slot, io.handle, opt, off, mmapLen) != 0) {
			throw new IOException(
					"Mmapの生成に失敗しました(name:" + io.getName() + " off:" + off + " len:" + len + ")");
		}

		// mmapを生成したアドレス情報を src分のアドレスに更新.
		long mmapAddr = slot[0];
		this.address = mmapAddr + dOff;
		this.length = srcLen;
		this.handle = slot[1];
		this.firstAddress = mmapAddr;
		this.memoryLength = mmapLen;
		// offsetLength is the adjusted end position in the file, and getOffsetLength returns it.
		this.offsetLength = off + len;
		this.opt = opt;
		this.io = io;

		// sequenceを生成して、その関連でManagerに保存.
		this.seqNo = io._seq.get();
		// Registering here lets the file's close and fsync reach this buffer; clear removes the
		// entry.
		io._mmapManager.put(seqNo, this);
	}

	@Override
	protected void finalize() throws Exception {
		this.clear();
		this.io = null;
	}

	/**
	 * クリア.
	 *
	 */
	@Override
	public void clear() {
		// A zero firstAddress marks the buffer as already cleared, so repeated calls do nothing.
		if (firstAddress != 0L) {
			// 書き込み可能な場合はmmapの内容を強制書き込み.
			if (opt == OPT_WRITE) {
				NativeIO.flushMmap(firstAddress, memoryLength);
			}

			NativeIO.closeMmap(handle, firstAddress, memoryLength);
			// These sentinel values mark the cleared state.
			handle = -1L;
			firstAddress = 0L;
			memoryLength = -1;
			address = 0L;
			length = 0;
			offsetLength = 0L;
			io._mmapManager.remove(seqNo);
			seqNo = -1;
		}
	}

	@Override
	public void reCreate(long off, int len) throws Exception {
		// Both checks run before the old mapping is cleared, so invalid arguments leave the
		// current mapping in place.
		if (!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		} else if (off < 0 || len <= 0) {
			throw new IllegalArgumentException("mmap指定範囲は範囲外です(off:" + off + " len:" + len + ")");
		}

		// 既にmmap済みの場合はクローズ.
		this.clear();

		// mmapを行う長さとOffsetを行う[PAGE_SIZE]単位に合わせる.
		final long srcOff = off;
		final int srcLen = len;

		// mmapのオフセットを設定.
		off = MmapBufferImpl.getOffsetToPageSize(off);

		// 変動分のオフセットとmmapサイズを[PAGE_SIZE]単位に合わせる.
		final long dOff = srcOff - off;
		len = MmapBufferImpl.getLengthToPageSize(len + (int) dOff);

		// ファイル拡張.
		long w = off + len;
		if (NativeIO.getLength(io.handle) < w) {
			NativeIO.setLength(io.handle, w);
		}

		// mmapするメモリ長を取得.
		int mmapLen = NativeIO.mmapLength(srcLen);

		// 実際にmmapメモリを作成.
		final long[] slot = new long[2];
		if (NativeIO.createMmap(slot, io.handle, opt, off, mmapLen) != 0) {
			throw new IOException("Mmapの生成に失敗しました(name:" + io.getName() + " off:" + off + " len:" + len + ")");
		}

		// mmapを生成したアドレス情報を src分のアドレスに更新.
		long mmapAddr = slot[0];
		this.address = mmapAddr + dOff;
		this.length = srcLen;
		this.handle = slot[1];
		this.firstAddress = mmapAddr;
		this.memoryLength = mmapLen;
		this.offsetLength = off + len;

		// sequenceを生成して、その関連でManagerに保存.
		this.seqNo = io._seq.get();
		io._mmapManager.put(seqNo, this);
	}

	@Override
	public void flush() throws Exception {
		// A read-only map returns before the cleared-state check, so flushing it does nothing even
		// after clear.
		if (opt == OPT_READ) {
			// 読み取り専用の場合は処理しない.
			return;
		} else if (this.address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		} else if (!io.isOpen()) {
			throw new IOException("mmap参照先のファイルは既にクローズされています");
		}
		// Flushes the whole mapping from firstAddress for memoryLength bytes.
		if (NativeIO.flushMmap(this.firstAddress, memoryLength) != 0) {
			throw new IOException("mmap強制書き込みに失敗しました");
		}
	}

	@Override
	public NativeRandomIO getFileObject() throws Exception {
		if (!io.isOpen()) {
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
		return this.offsetLength;
	}

}
