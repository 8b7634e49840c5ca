/*
 * Owns one natively allocated memory block. create rejects a non-positive length and frees any
 * earlier block before allocating. reCreate resizes the current block through realloc. clear frees
 * the block and zeroes address and length, so a second clear, including the one finalize runs,
 * does nothing.
 */
package org.seltanex.jni.io;

/**
 * ダイレクトメモリ内のバッファ.
 */
public class FastMemoryBuffer extends AbstractFastNativeBuffer implements
		NormalBuffer {
	private FastMemoryBuffer() {
		super();
	}

	/**
	 *
	 * コンストラクタ.
	 *
	 * @param len
	 */
	public FastMemoryBuffer(int len) {
		this.create(len);
	}

	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * バッファ作成.
	 *
	 * @param len
	 */
	public void create(int len) {
		if (len <= 0) {
			throw new IllegalArgumentException("メモリサイズが不正です");
		}
		clear();
		address = NativeIO.malloc(len);
		length = len;
	}

	/**
	 * バッファ解放.
	 */
	@Override
	public void clear() {
		if (address != 0L) {
			NativeIO.free(address);
			address = 0;
			length = 0;
		}
	}

	@Override
	public void reCreate(int len) {
		if (len <= 0) {
			throw new IllegalArgumentException("メモリサイズが不正です");
		} else if (address == 0L) {
			throw new IllegalStateException("既にクリアされています");
		}
		address = NativeIO.realloc(address, len);
		length = len;
	}

}
