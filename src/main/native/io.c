/**
 * NativeIOのNativeライブラリ(POSIX用).
 *
 * org.seltanex.jni.io.NativeIOのnativeメソッドを実装します.
 * 圧縮はliblzo2とlibsnappyを使用します.
 * 引数の並びは、各nativeメソッドの呼び出し元に合わせています.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/types.h>
#include <sys/stat.h>
#include <sys/mman.h>
#include <lzo/lzo1x.h>
#include <snappy-c.h>

#define FN(name) Java_org_seltanex_jni_io_NativeIO_##name
#define PTR(a) ((char*)(intptr_t)(a))

// アクセスモード.
#define MODE_SEQ 1

// IO-OPEN.
#define OPT_READ 0
#define OPT_WRITE 1

// Mmap-OPEN.
#define MMAP_OPT_READ 1

// 常に新規ファイルを生成.
#define OPEN_TRUNCATE 1

// 初期処理.
JNIEXPORT jint JNICALL FN(init)(JNIEnv* env, jclass c) {
	return lzo_init() == LZO_E_OK ? 0 : -1;
}

// malloc関数.
JNIEXPORT jlong JNICALL FN(malloc)(JNIEnv* env, jclass c, jint size) {
	return (jlong)(intptr_t)malloc((size_t)size);
}

// realloc関数.
JNIEXPORT jlong JNICALL FN(realloc)(JNIEnv* env, jclass c, jlong address, jint size) {
	return (jlong)(intptr_t)realloc(PTR(address), (size_t)size);
}

// free関数(0の場合は処理しない).
JNIEXPORT void JNICALL FN(free)(JNIEnv* env, jclass c, jlong address) {
	free(PTR(address));
}

// memset関数.
JNIEXPORT void JNICALL FN(memset)(JNIEnv* env, jclass c, jlong address, jbyte value, jint size) {
	memset(PTR(address), value, (size_t)size);
}

// memcpy関数.
JNIEXPORT void JNICALL FN(memcpy)(JNIEnv* env, jclass c, jlong dest, jlong src, jint size) {
	memcpy(PTR(dest), PTR(src), (size_t)size);
}

// 指定アドレスの値を取得・設定(マシンのバイト順).
#define GET_PUT(name, type) \
	JNIEXPORT type JNICALL FN(get##name)(JNIEnv* env, jclass c, jlong address) { \
		type v; memcpy(&v, PTR(address), sizeof(type)); return v; \
	} \
	JNIEXPORT void JNICALL FN(put##name)(JNIEnv* env, jclass c, jlong address, type value) { \
		memcpy(PTR(address), &value, sizeof(type)); \
	}
GET_PUT(Byte, jbyte)
GET_PUT(Char, jchar)
GET_PUT(Short, jshort)
GET_PUT(Int, jint)
GET_PUT(Long, jlong)

// アドレスの内容をbuf[offset..]に取得.
JNIEXPORT void JNICALL FN(getBinary)(JNIEnv* env, jclass c, jlong address, jbyteArray buf, jint offset, jint length) {
	(*env)->SetByteArrayRegion(env, buf, offset, length, (const jbyte*)PTR(address));
}

// buf[offset..]の内容をアドレスに設定.
JNIEXPORT void JNICALL FN(putBinary)(JNIEnv* env, jclass c, jlong address, jbyteArray buf, jint offset, jint length) {
	(*env)->GetByteArrayRegion(env, buf, offset, length, (jbyte*)PTR(address));
}

// バイナリ同士のequals(一致:1, 不一致:0).
JNIEXPORT jint JNICALL FN(equalsBinary)(JNIEnv* env, jclass c, jlong address1, jlong address2, jint length) {
	return memcmp(PTR(address1), PTR(address2), (size_t)length) == 0 ? 1 : 0;
}

// FNV-1a(64bit).
JNIEXPORT jlong JNICALL FN(fnv64)(JNIEnv* env, jclass c, jlong address, jint length) {
	const unsigned char* p = (const unsigned char*)PTR(address);
	uint64_t h = 0xcbf29ce484222325ULL;
	jint i;
	for(i = 0; i < length; i ++) {
		h ^= p[i];
		h *= 0x100000001b3ULL;
	}
	return (jlong)h;
}

// startからlastまでstep方向にパターンを検索.
static int match(JNIEnv* env, const char* p, jbyteArray target, jint targetLength, jint start, jint last, jint step) {
	jint i, ret = -1;
	jbyte* t = (*env)->GetByteArrayElements(env, target, NULL);
	for(i = start; step > 0 ? i <= last : i >= last; i += step) {
		if(memcmp(p + i, t, (size_t)targetLength) == 0) {
			ret = i;
			break;
		}
	}
	(*env)->ReleaseByteArrayElements(env, target, t, JNI_ABORT);
	return ret;
}

// バイナリからバイナリデータ検索.
JNIEXPORT jint JNICALL FN(indexOf)(JNIEnv* env, jclass c, jlong address, jint length, jbyteArray target, jint targetLength) {
	return match(env, PTR(address), target, targetLength, 0, length - targetLength, 1);
}

// バイナリからバイナリデータ逆方向検索(start以前で、length内に収まる位置).
JNIEXPORT jint JNICALL FN(lastIndexOf)(JNIEnv* env, jclass c, jlong address, jint start, jint length, jbyteArray target, jint targetLength) {
	if(start > length - targetLength) {
		start = length - targetLength;
	}
	return match(env, PTR(address), target, targetLength, start, 0, -1);
}

// startからsize分のデータを先頭に移動.
JNIEXPORT jint JNICALL FN(compact)(JNIEnv* env, jclass c, jlong address, jint length, jint start, jint size) {
	memmove(PTR(address), PTR(address) + start, (size_t)size);
	return 0;
}

// ファイルオープン(失敗時は-1).
JNIEXPORT jlong JNICALL FN(open)(JNIEnv* env, jclass c, jint accessMode, jint openOption, jint ioOption, jbyteArray path) {
	int flags, fd;
	jbyte* name;
	if(ioOption == OPT_READ) {
		flags = O_RDONLY;
	} else {
		flags = (ioOption == OPT_WRITE ? O_WRONLY : O_RDWR) | O_CREAT;
		if(openOption == OPEN_TRUNCATE) {
			flags |= O_TRUNC;
		}
	}
	name = (*env)->GetByteArrayElements(env, path, NULL);
	fd = open((const char*)name, flags, 0644);
	(*env)->ReleaseByteArrayElements(env, path, name, JNI_ABORT);
	if(fd == -1) {
		return -1;
	}
	// 読み込み方法のヒント.
	posix_fadvise(fd, 0, 0, accessMode == MODE_SEQ ? POSIX_FADV_SEQUENTIAL : POSIX_FADV_RANDOM);
	return fd;
}

// ファイルクローズ.
JNIEXPORT void JNICALL FN(close)(JNIEnv* env, jclass c, jlong handle) {
	close((int)handle);
}

// ファイル内容のflush処理.
JNIEXPORT jint JNICALL FN(fsync)(JNIEnv* env, jclass c, jlong handle) {
	return fsync((int)handle);
}

// 現在位置から読み込み.
JNIEXPORT jint JNICALL FN(sRead)(JNIEnv* env, jclass c, jlong handle, jlong address, jint length) {
	return (jint)read((int)handle, PTR(address), (size_t)length);
}

// 現在位置から書き込み.
JNIEXPORT jint JNICALL FN(sWrite)(JNIEnv* env, jclass c, jlong handle, jlong address, jint length) {
	return (jint)write((int)handle, PTR(address), (size_t)length);
}

// seek位置(-1の場合は現在位置)に移動.
static int seekTo(jlong handle, jlong seek) {
	if(seek != -1 && lseek((int)handle, (off_t)seek, SEEK_SET) == -1) {
		return -1;
	}
	return 0;
}

// seek位置からaddress+offsetに読み込み.
JNIEXPORT jint JNICALL FN(read)(JNIEnv* env, jclass c, jlong handle, jlong seek, jlong address, jint offset, jint length) {
	if(seekTo(handle, seek) != 0) {
		return -1;
	}
	return (jint)read((int)handle, PTR(address) + offset, (size_t)length);
}

// seek位置にaddress+offsetから書き込み.
JNIEXPORT jint JNICALL FN(write)(JNIEnv* env, jclass c, jlong handle, jlong seek, jlong address, jint offset, jint length) {
	if(seekTo(handle, seek) != 0) {
		return -1;
	}
	return (jint)write((int)handle, PTR(address) + offset, (size_t)length);
}

// ファイル長を取得.
JNIEXPORT jlong JNICALL FN(getLength)(JNIEnv* env, jclass c, jlong handle) {
	struct stat st;
	if(fstat((int)handle, &st) != 0) {
		return -1;
	}
	return (jlong)st.st_size;
}

// ファイル長を設定.
JNIEXPORT jint JNICALL FN(setLength)(JNIEnv* env, jclass c, jlong handle, jlong length) {
	return ftruncate((int)handle, (off_t)length);
}

// 現在のSeek位置を取得.
JNIEXPORT jlong JNICALL FN(getSeek)(JNIEnv* env, jclass c, jlong handle) {
	return (jlong)lseek((int)handle, 0, SEEK_CUR);
}

// Mmap生成.[out]は[0]:address, [1]:handle(POSIXではmunmapに不要なため0).
JNIEXPORT jint JNICALL FN(createMmap)(JNIEnv* env, jclass c, jlongArray out, jlong handle, jint option, jlong offset, jint length) {
	jlong ret[2];
	int prot = (option == MMAP_OPT_READ) ? PROT_READ : (PROT_READ | PROT_WRITE);
	void* p = mmap(NULL, (size_t)length, prot, MAP_SHARED, (int)handle, (off_t)offset);
	if(p == MAP_FAILED) {
		return -1;
	}
	ret[0] = (jlong)(intptr_t)p;
	ret[1] = 0;
	(*env)->SetLongArrayRegion(env, out, 0, 2, ret);
	return 0;
}

// Mmapクローズ.
JNIEXPORT jint JNICALL FN(closeMmap)(JNIEnv* env, jclass c, jlong handle, jlong address, jint length) {
	return munmap(PTR(address), (size_t)length);
}

// Mmap強制書き込み.
JNIEXPORT jint JNICALL FN(flushMmap)(JNIEnv* env, jclass c, jlong address, jint length) {
	return msync(PTR(address), (size_t)length, MS_SYNC);
}

// PAGE単位の長さを取得.
JNIEXPORT jint JNICALL FN(pageFileLength)(JNIEnv* env, jclass c) {
	return (jint)sysconf(_SC_PAGESIZE);
}

// PAGE単位のシフト値を取得.
JNIEXPORT jint JNICALL FN(pageFileShift)(JNIEnv* env, jclass c) {
	jint n = 0;
	long p = sysconf(_SC_PAGESIZE);
	while((p >>= 1) > 0) {
		n ++;
	}
	return n;
}

// 1ページ内の任意の位置から始まるsize分を含むPAGE単位の長さ.
JNIEXPORT jint JNICALL FN(mmapLength)(JNIEnv* env, jclass c, jint size) {
	long p = sysconf(_SC_PAGESIZE);
	return (jint)(((size + p - 1) + p - 1) / p * p);
}

// adler32処理(LZOの計算方法).
JNIEXPORT jint JNICALL FN(adler32)(JNIEnv* env, jclass c, jint adler, jlong src, jint length) {
	return (jint)lzo_adler32((lzo_uint32_t)adler, (const lzo_bytep)PTR(src), (lzo_uint)length);
}

// lzo圧縮(LZO1X-1, ワークメモリは32KByte).
JNIEXPORT jint JNICALL FN(lzo1xCompress)(JNIEnv* env, jclass c, jlong src, jint length, jlong out, jintArray outLength, jlong work) {
	lzo_uint len = 0;
	jint ret = lzo1x_1_12_compress((const lzo_bytep)PTR(src), (lzo_uint)length,
		(lzo_bytep)PTR(out), &len, (lzo_voidp)PTR(work));
	jint n = (jint)len;
	(*env)->SetIntArrayRegion(env, outLength, 0, 1, &n);
	return ret;
}

// lzo解凍(outLength[0]は解凍先の容量).
JNIEXPORT jint JNICALL FN(lzo1xDecompress)(JNIEnv* env, jclass c, jlong src, jint length, jlong out, jintArray outLength, jlong work) {
	jint n;
	lzo_uint len;
	jint ret;
	(*env)->GetIntArrayRegion(env, outLength, 0, 1, &n);
	len = (lzo_uint)n;
	ret = lzo1x_decompress_safe((const lzo_bytep)PTR(src), (lzo_uint)length,
		(lzo_bytep)PTR(out), &len, NULL);
	n = (jint)len;
	(*env)->SetIntArrayRegion(env, outLength, 0, 1, &n);
	return ret;
}

// snappy MaxCompressLength長を取得.
JNIEXPORT jint JNICALL FN(snappyMaxCompressedLength)(JNIEnv* env, jclass c, jint length) {
	return (jint)snappy_max_compressed_length((size_t)length);
}

// snappy圧縮(outは最大圧縮長の容量).
JNIEXPORT jint JNICALL FN(snappyCompress)(JNIEnv* env, jclass c, jlong src, jint length, jlong out, jintArray outLength) {
	size_t len = snappy_max_compressed_length((size_t)length);
	jint ret = snappy_compress(PTR(src), (size_t)length, PTR(out), &len);
	jint n = (jint)len;
	(*env)->SetIntArrayRegion(env, outLength, 0, 1, &n);
	return ret;
}

// snappy解凍(失敗時は負数).
JNIEXPORT jint JNICALL FN(snappyDecompress)(JNIEnv* env, jclass c, jlong src, jint length, jlong out, jintArray outLength) {
	size_t len;
	jint n;
	if(snappy_uncompressed_length(PTR(src), (size_t)length, &len) != SNAPPY_OK ||
		snappy_uncompress(PTR(src), (size_t)length, PTR(out), &len) != SNAPPY_OK) {
		return -1;
	}
	n = (jint)len;
	(*env)->SetIntArrayRegion(env, outLength, 0, 1, &n);
	return 0;
}
