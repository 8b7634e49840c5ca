package org.seltanex.jni.io;

/**
 * MMAPバッファ.
 *
 */
public interface MmapBuffer extends NativeBuffer {

	/** 読み込み属性. **/
	public static final int OPT_READ = 0x0001;

	/** 書き込み属性. **/
	public static final int OPT_WRITE = 0x0002;

	/**
	 * mmapバッファ再生成.
	 *
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void reCreate(long offset, int length)
		throws Exception;

	/**
	 * 更新内容フラッシュ.
	 *
	 * @throws Exception
	 */
	public void flush()
		throws Exception;

	/**
	 * 関連付いたファイルオブジェクトを取得.
	 *
	 * @return NativeRandomIO ファイルオブジェクトが返されます.
	 * @throws Exception
	 */
	public NativeRandomIO getFileObject()
		throws Exception;

	/**
	 * ファイル要素がクローズされているかチェック.
	 *
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isFileClose();

	/**
	 * mmapアクセス属性を取得.
	 *
	 * @return int
	 *            [1]の場合は、READアクセス、
	 *            [2]の場合は、WRITEアクセスとなります.
	 */
	public int getOption();

	/**
	 * ネイティブメモリー配置時のオフセット＋サイズを取得.
	 *
	 * @return long 設定されたサイズが返されます.
	 */
	public long getOffsetLength();

}
