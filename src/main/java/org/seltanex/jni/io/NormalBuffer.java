package org.seltanex.jni.io;

/**
 * サイズ変更可能なネイティブバッファ.
 */
public interface NormalBuffer extends NativeBuffer {
	/**
	 * バッファ領域を再構築.
	 * 
	 * @param length
	 *            メモリ長を設定します.
	 */
	public void reCreate(int length);
}
