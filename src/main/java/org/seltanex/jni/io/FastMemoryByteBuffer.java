package org.seltanex.jni.io;

import java.nio.ByteBuffer;

/**
 * JavaのByteBufferに対応した、ネイティブ上のByteBuffer.
 *
 */
public class FastMemoryByteBuffer extends AbstractFastNativeBuffer implements NativeByteBuffer {

    /**
     * バイトバッファ.
     */
    private ByteBuffer buf = null;

    /**
     * コンストラクタ.
     */
    public FastMemoryByteBuffer() {
    }

    /**
     * コンストラクタ.
     *
     * @param buf
     *            対象のバッファを設定します.
     * @throws Exception
     */
    public FastMemoryByteBuffer(final ByteBuffer buf)
            throws Exception {
        create(buf);
    }

    /**
     * コンストラクタ.
     *
     * @param buf
     *            対象のバッファを設定します.
     * @param off
     *            ネイティブ上の対応メモリのオフセット値を設定します.
     * @param len
     *            ネイティブ上の対応メモリの長さを設定します.
     * @throws Exception
     */
    public FastMemoryByteBuffer(final ByteBuffer buf, final int off, final int len)
            throws Exception {
        create(buf, off, len);
    }

    @Override
    protected void finalize() throws Exception {
        clear();
    }

    /**
     * 初期化.
     *
     * @param b
     *            対象のバッファを設定します.
     */
    @Override
    public void create(final ByteBuffer b)
            throws Exception {
        clear();
        // The address is borrowed from the direct ByteBuffer, not allocated here. Keeping buf
        // referenced keeps that memory from being reclaimed while this object uses it.
        this.address = Unsafe.getDirectByteBufferNativeAddress(b);
        this.length = b.capacity();
        this.buf = b;
    }

    /**
     * 初期化.
     *
     * @param b
     *            対象のバッファを設定します.
     * @param off
     *            ネイティブ上の対応メモリのオフセット値を設定します.
     * @param len
     *            ネイティブ上の対応メモリの長さを設定します.
     * @throws Exception
     */
    @Override
    public void create(final ByteBuffer b, final int off, final int len)
            throws Exception {
        clear();
        // off shifts the start within the ByteBuffer's memory, and length becomes len rather than
        // the capacity.
        this.address = Unsafe.getDirectByteBufferNativeAddress(b) + off;
        this.length = len;
        this.buf = b;
    }

    /**
     * 破棄.
     */
    @Override
    public void clear() {
        // Only references are dropped and nothing is freed, since the memory belongs to the
        // ByteBuffer.
        buf = null;
        address = 0L;
        length = 0;
    }

    /**
     * ネイティブ上の対応Java側のByteBufferを取得.
     *
     * @return ByteBuffer Javaのバイトバッファが設定されます.
     */
    @Override
    public ByteBuffer getByteBuffer() {
        return buf;
    }

    /**
     * 管理しているByteBufferの読込処理ポジションを取得.
     *
     * @return 読込処理ポジション値が返されます.
     */
    @Override
    public int position() {
        // Position and limit are the ByteBuffer's own state, separate from address and length.
        // After clear, buf is null and these calls throw NullPointerException.
        return buf.position();
    }

    /**
     * 管理しているByteBufferの読込処理ポジションを設定.
     *
     * @param pos
     *            読込処理ポジション値を設定します.
     */
    @Override
    public void position(final int pos) {
        buf.position(pos);
    }

    /**
     * 有効データの長さを取得.
     *
     * @return 有効データの長さが返されます.
     */
    @Override
    public int limit() {
        return buf.limit();
    }

    /**
     * 有効データの長さを設定.
     *
     * @param lim
     *            有効データの長さを設定します.
     */
    @Override
    public void limit(final int lim) {
        buf.limit(lim);
    }

}
