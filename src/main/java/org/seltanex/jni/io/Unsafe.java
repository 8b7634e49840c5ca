/*
 * Gets the sun.misc.Unsafe singleton by reflection on its theUnsafe field and looks up the offset
 * of the Buffer.address field, so the native address of a direct ByteBuffer can be read. It also
 * offers byte swaps and a native-endianness flag. If reflection fails, unsafe stays null,
 * UNSAFE_MODE is false and the offset is -1.
 */
package org.seltanex.jni.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * sun.misc.Unsafe関連.
 */
final class Unsafe {
	private Unsafe() {}

	/** ビッグエンディアン. **/
	protected static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	/** Unsafeオブジェクト. **/
	protected static final sun.misc.Unsafe unsafe;

	/** unsafeを使用するかどうか. **/
	protected static final boolean UNSAFE_MODE;

	// DirectByteBufferのアドレス位置.
	private static final long ADDRESS_OFFSET;

	static {
		sun.misc.Unsafe u = null;
		long off = -1L;
		try {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			u = (sun.misc.Unsafe)f.get(null);
			// setAccessibleは不要(オフセット取得のみ).
			off = u.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		} catch(Exception e) {
		}
		// If only the address lookup throws, unsafe is still set and the offset stays -1.
		unsafe = u;
		UNSAFE_MODE = u != null;
		ADDRESS_OFFSET = off;
	}

	/** char反転. **/
	protected static final char swap(char x) {
		return Character.reverseBytes(x);
	}

	/** short反転. **/
	protected static final short swap(short x) {
		return Short.reverseBytes(x);
	}

	/** int反転. **/
	protected static final int swap(int x) {
		return Integer.reverseBytes(x);
	}

	/** long反転. **/
	protected static final long swap(long x) {
		return Long.reverseBytes(x);
	}

	/** DirectByteBufferのアドレスを取得. **/
	protected static final long getDirectByteBufferNativeAddress(ByteBuffer buf) {
		// Reads the long stored at the offset of the address field inside the buffer object, so
		// unsafe must be set.
		return unsafe.getLong(buf, ADDRESS_OFFSET);
	}
}
