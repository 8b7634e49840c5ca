/*
 * Hands out consecutive long numbers from a start value, and each get returns the next number even
 * across threads.
 */
package org.seltanex.jni.io;

import java.util.concurrent.atomic.AtomicLong;

/**
 * スレッドセーフな連番.
 */
final class AtomicSeq {
	private final AtomicLong seq;

	/** コンストラクタ. **/
	public AtomicSeq(long start) {
		seq = new AtomicLong(start);
	}

	/** 新しい連番を取得. **/
	public long get() {
		return seq.getAndIncrement();
	}
}
