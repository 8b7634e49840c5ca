/*
 * Owns one native memory block allocated with NativeIO.malloc and tracked by the inherited address
 * and length fields. create frees any previous block before allocating, reCreate resizes in place
 * with realloc, clear frees and zeroes, and finalize calls clear.
 */
package org.seltanex.jni.io;

/**
 * ネイティブのメモリ上を取り扱う用.
 * 
 *
 */
public class MemoryBuffer extends AbstractNativeBuffer implements NormalBuffer {

	/**
	 * The private no-argument constructor prevents creating a buffer without a block.
	 */
	private MemoryBuffer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 *            メモリ長を設定します.
	 */
	public MemoryBuffer(int length) {
		create(length);
	}

	/**
	 * GC処理.
	 */
	@Override
	protected void finalize() throws Exception {
		// 自動処理.
		clear();
	}

	/**
	 * ネイティブバッファの設定.
	 * 
	 * @param length
	 *            メモリ長を設定します.
	 */
	public void create(final int length) {
		// A non-positive size is rejected before the old block is released.
		if (length <= 0) {
			throw new IllegalArgumentException("メモリサイズが不正です");
		}
		// 既存のバッファ情報を破棄.
		clear();
		address = NativeIO.malloc(length);
		this.length = length;
	}

	/**
	 * バッファクリア.
	 */
	@Override
	public void clear() {
		// The zero address guard makes repeated clear calls harmless.
		if (address != 0L) {
			NativeIO.free(address);
			address = 0L;
			length = 0;
		}
	}

	/**
	 * バッファ領域を再構築.
	 * 
	 * @param length
	 *            メモリ長を設定します.
	 */
	@Override
	public void reCreate(final int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("メモリサイズが不正です");
		} else if (address == 0L) {
			// A cleared buffer cannot be resized and must be rebuilt with create.
			throw new IllegalStateException("既にクリアされています");
		}
		// realloc may return a different address, so the field is replaced with its result.
		address = NativeIO.realloc(address, length);
		this.length = length;
	}

}
