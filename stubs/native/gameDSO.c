/*
 * Stand-in for the game's native engine, libgameDSO. The real engine is not part of this tree.
 * Each native of com.rentevo.cartoonwars.gunner.JNINatives is implemented plainly: the call is
 * printed and kept in a list that standin.EngineLog reads. NativeGetPublicKey answers an empty key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t used = 0, capacity = 0;

static void record(const char *line) {
	size_t n = strlen(line);
	pthread_mutex_lock(&lock);
	if (used + n + 2 > capacity) {
		capacity = (used + n + 2) * 2;
		calls = realloc(calls, capacity);
	}
	memcpy(calls + used, line, n);
	used += n;
	calls[used++] = '\n';
	calls[used] = '\0';
	pthread_mutex_unlock(&lock);
	printf("[engine] %s\n", line);
	fflush(stdout);
}

static void recordStrings(JNIEnv *env, const char *format, jint number, jstring a, jstring b) {
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	size_t size = strlen(format) + 32 + (sa ? strlen(sa) : 4) + (sb ? strlen(sb) : 4);
	char *line = malloc(size);
	snprintf(line, size, format, number, sa ? sa : "null", sb ? sb : "null");
	record(line);
	free(line);
	if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT jstring JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_NativeGetPublicKey(JNIEnv *env, jclass c) {
	record("NativeGetPublicKey()");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_nativeDeposit(JNIEnv *env, jclass c, jint gold, jboolean bonus) {
	char line[64];
	snprintf(line, sizeof line, "nativeDeposit(%d, %s)", gold, bonus ? "true" : "false");
	record(line);
}

JNIEXPORT void JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_nativeGoogleInAppBillingResult(JNIEnv *env, jclass c, jint price, jstring name, jstring code) {
	recordStrings(env, "nativeGoogleInAppBillingResult(%d, %s, %s)", price, name, code);
}

JNIEXPORT void JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_nativeOnDestory(JNIEnv *env, jclass c) {
	record("nativeOnDestory()");
}

JNIEXPORT void JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_nativeOnEvent(JNIEnv *env, jclass c, jint event) {
	char line[48];
	snprintf(line, sizeof line, "nativeOnEvent(%d)", event);
	record(line);
}

JNIEXPORT void JNICALL Java_com_rentevo_cartoonwars_gunner_JNINatives_nativeRentevoCPIAward(JNIEnv *env, jclass c, jint item, jint value) {
	char line[64];
	snprintf(line, sizeof line, "nativeRentevoCPIAward(%d, %d)", item, value);
	record(line);
}

JNIEXPORT jstring JNICALL Java_standin_EngineLog_calls(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	jstring s = (*env)->NewStringUTF(env, calls ? calls : "");
	pthread_mutex_unlock(&lock);
	return s;
}

JNIEXPORT void JNICALL Java_standin_EngineLog_clear(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	used = 0;
	if (calls) calls[0] = '\0';
	pthread_mutex_unlock(&lock);
}
