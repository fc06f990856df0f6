/*
 * STAND-IN for libctxlog, the native sink of com.pelvaro.worx.sdk.CtxLog (not the real library,
 * which is not available). It writes each entry as one line of plain text to "ctxlog.txt" in the
 * log folder given to nativeInitialize; entries before that, or when the file cannot be opened,
 * go to standard error. Built from source by the build (stubs/native/build.sh).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *out = NULL;

static void mkdirs(const char *dir) {
    char path[4096];
    size_t n = strlen(dir);
    if (n >= sizeof(path)) return;
    memcpy(path, dir, n + 1);
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(path, 0700);
            *p = '/';
        }
    }
    mkdir(path, 0700);
}

/* writes one line: timestamp, then the parts separated by blanks */
static void write_line(JNIEnv *env, const char *kind, jstring a, jstring b, const char *extra) {
    const char *sa = a != NULL ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b != NULL ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char stamp[32];
    time_t now = time(NULL);
    struct tm tm;
    gmtime_r(&now, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%dT%H:%M:%SZ", &tm);
    pthread_mutex_lock(&lock);
    FILE *f = out != NULL ? out : stderr;
    fprintf(f, "%s %s %s %s %s\n", stamp, kind, extra != NULL ? extra : "", sa != NULL ? sa : "", sb != NULL ? sb : "");
    fflush(f);
    pthread_mutex_unlock(&lock);
    if (sa != NULL) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb != NULL) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_com_pelvaro_worx_sdk_CtxLog_nativeInitialize(JNIEnv *env, jclass cls, jstring logDir,
        jboolean append) {
    const char *dir = (*env)->GetStringUTFChars(env, logDir, NULL);
    char path[4096];
    mkdirs(dir);
    snprintf(path, sizeof(path), "%s/ctxlog.txt", dir);
    (*env)->ReleaseStringUTFChars(env, logDir, dir);
    pthread_mutex_lock(&lock);
    if (out != NULL) fclose(out);
    out = fopen(path, append ? "a" : "w");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelvaro_worx_sdk_CtxLog_nativeSetAttribute(JNIEnv *env, jclass cls, jstring name,
        jstring value) {
    write_line(env, "ATTR", name, value, NULL);
}

JNIEXPORT void JNICALL Java_com_pelvaro_worx_sdk_CtxLog_nativeLog(JNIEnv *env, jclass cls, jstring tag, jint level,
        jstring message) {
    char lv[16];
    snprintf(lv, sizeof(lv), "L%d", (int) level);
    write_line(env, "LOG", tag, message, lv);
}

JNIEXPORT void JNICALL Java_com_pelvaro_worx_sdk_CtxLog_nativePerfEvent(JNIEnv *env, jclass cls, jstring message,
        jint severity, jstring payload, jint eventType, jlong duration, jstring sessionId) {
    char info[96];
    snprintf(info, sizeof(info), "severity=%d type=%d duration=%lld", (int) severity, (int) eventType,
             (long long) duration);
    write_line(env, "PERF", message, payload, info);
}
