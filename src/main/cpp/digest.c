/*
 * libdigest: the native half of com.garnedex.whatscap2.common.Utils.getDigest(String).
 * getDigest returns the SHA-1 of the string's UTF-8 bytes (JNI's modified UTF-8, which differs
 * from UTF-8 only for U+0000 and characters above U+FFFF) as 40 lowercase hex characters.
 * Built by build-tools/prepare-android.sh with the machine's gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static void sha1_block(uint32_t h[5], const unsigned char *p)
{
	uint32_t w[80], a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f, k, t;
	int i;
	for (i = 0; i < 16; i++)
		w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
	for (i = 16; i < 80; i++)
		w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
	for (i = 0; i < 80; i++) {
		if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
		else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
		else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
		else { f = b ^ c ^ d; k = 0xCA62C1D6; }
		t = ROL(a, 5) + f + e + k + w[i];
		e = d; d = c; c = ROL(b, 30); b = a; a = t;
	}
	h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
}

static void sha1_hex(const unsigned char *data, size_t len, char out[41])
{
	uint32_t h[5] = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
	unsigned char last[128];
	uint64_t bits = (uint64_t)len * 8;
	size_t i, rest = len % 64, tail;
	for (i = 0; i + 64 <= len; i += 64)
		sha1_block(h, data + i);
	memset(last, 0, sizeof last);
	memcpy(last, data + i, rest);
	last[rest] = 0x80;
	tail = rest < 56 ? 64 : 128;
	for (i = 0; i < 8; i++)
		last[tail - 1 - i] = (unsigned char)(bits >> (8 * i));
	for (i = 0; i < tail; i += 64)
		sha1_block(h, last + i);
	for (i = 0; i < 20; i++)
		out[2 * i] = "0123456789abcdef"[(h[i / 4] >> (24 - 8 * (i % 4) + 4)) & 15],
		out[2 * i + 1] = "0123456789abcdef"[(h[i / 4] >> (24 - 8 * (i % 4))) & 15];
	out[40] = 0;
}

JNIEXPORT jstring JNICALL
Java_com_garnedex_whatscap2_common_Utils_getDigest(JNIEnv *env, jobject thiz, jstring value)
{
	char hex[41];
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	if (text == NULL)
		return NULL;
	sha1_hex((const unsigned char *)text, strlen(text), hex);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return (*env)->NewStringUTF(env, hex);
}
