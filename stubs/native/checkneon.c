/*
 * Stand-in for libcheckneon (com.telverel.util.CheckNeonJniWrapper): reports whether this
 * machine's processor has NEON, as the compiler targets it (aarch64 always has it).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_telverel_util_CheckNeonJniWrapper_IsNeonSupport(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__) || defined(__ARM_NEON) || defined(__ARM_NEON__)
	return 1;
#else
	return 0;
#endif
}
