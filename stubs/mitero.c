/*
 * Stand-in for the native proxy library "mitero" (the engine itself is not rebuilt): startMiteRo
 * prints the descriptor and config it was given and blocks until stopMiteRo wakes it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t woken = PTHREAD_COND_INITIALIZER;
static unsigned long stops;

/* Prints through System.out, in order with the JVM's own output. */
static void say(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_mitero_MiteRoVpnService_startMiteRo(JNIEnv *env, jobject service, jint fd, jstring config) {
    char line[4096];
    const char *json = (*env)->GetStringUTFChars(env, config, NULL);
    snprintf(line, sizeof line, "mitero: running with fd %d and config %s", fd, json);
    (*env)->ReleaseStringUTFChars(env, config, json);
    pthread_mutex_lock(&lock);
    unsigned long seen = stops;
    /* Said under the lock, so a stop that follows this line is never missed. */
    say(env, line);
    while (stops == seen) pthread_cond_wait(&woken, &lock);
    pthread_mutex_unlock(&lock);
    say(env, "mitero: stopped");
}

JNIEXPORT void JNICALL Java_com_mitero_MiteRoVpnService_stopMiteRo(JNIEnv *env, jobject service) {
    pthread_mutex_lock(&lock);
    stops++;
    pthread_cond_broadcast(&woken);
    pthread_mutex_unlock(&lock);
}
