/*
 * libdigest: the native half of com.garnedex.whatscap2.common.Utils.getDigest(String), which
 * returns the SHA-1 of the string as 40 lowercase hex characters: Utils.sha1's, called back.
 * Built by build-tools/prepare-android.sh with the machine's gcc.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_garnedex_whatscap2_common_Utils_getDigest(JNIEnv *env, jobject thiz, jstring value)
{
	jclass utils = (*env)->GetObjectClass(env, thiz);
	jmethodID sha1 = (*env)->GetStaticMethodID(env, utils, "sha1", "(Ljava/lang/String;)Ljava/lang/String;");
	if (sha1 == NULL)
		return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, utils, sha1, value);
}
