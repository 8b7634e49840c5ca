package org.seltanex.jni.io;

/**
 * Snappyの圧縮・非圧縮.
 */
public abstract class Snappy {
	private Snappy() {
	}

	/**
	 * 最大圧縮サイズを計算.
	 * @param len
	 * @return
	 */
	public static final int calcMaxCompressLength(int len) {
		// Upper bound on compressed size. For 1,048,576 bytes: 32 + 1,048,576 + 174,762 =
		// 1,223,370.
		return 32 + len + len / 6;
	}
	
	/**
	 * 最大圧縮データを格納するためのバッファを作成.
	 * 
	 * @param len
	 * @return
	 */
	public static final long createMaxCompressBuffer(int len) {
		// Returns a native address. Nothing here frees it, so the caller owns it.
		return NativeIO.malloc(calcMaxCompressLength(len));
	}

	/**
	 * snappyの圧縮処理.
	 *
	 * @param src
	 *            圧縮元のデータアドレスを設定します.
	 * @param src_len
	 *            圧縮元のデータ長を設定します.
	 * @param dest
	 *            圧縮先のデータアドレスを設定します. ただしこのアドレスが格納できる圧縮長は、
	 *            calcMaxCompressLength()以上のサイズが必要となります.
	 * @return int 圧縮先のデータ長が設定されます.
	 */
	public static int compress(final long src, final int src_len, final long dest) {
		// One-element array used as an out-parameter for the compressed length.
		final int[] ret = new int[1];
		NativeIO.snappyCompress(src, src_len, dest, ret);
		return ret[0];
	}

	/**
	 * snappyの復号処理.
	 *
	 * @param src
	 *            復号元のデータアドレスを設定します.
	 * @param src_len
	 *            復号元のデータ長を設定します.
	 * @param dst
	 *            復号先のデータアドレスを設定します.
	 * @return int 復号先のデータ長が設定されます. このリターンが-1の場合は、復号に失敗したことになります.
	 */
	public static int decompress(final long src, final int src_len,
			final long dst) {
		final int[] ret = new int[1];
		// Any negative native result is reported as -1. Otherwise the length written to ret is
		// returned.
		if (NativeIO.snappyDecompress(src, src_len, dst, ret) >= 0) {
			return ret[0];
		}
		return -1;
	}

}
