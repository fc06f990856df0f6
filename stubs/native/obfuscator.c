/*
 * STAND-IN for libobfuscator (not the real library, which is not available). The real library
 * hides and reveals the app's own strings; this stand-in does neither: both functions give back
 * the text they were handed, unchanged. It decodes nothing.
 * Built from source by the build (stubs/native/build.sh).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_pelvaro_ctxandroidsdk_CtxObfuscationHelper_obfuscateNative(JNIEnv *env, jclass cls,
        jstring text) {
    return text;
}

JNIEXPORT jstring JNICALL Java_com_pelvaro_ctxandroidsdk_CtxObfuscationHelper_unobfuscateNative(JNIEnv *env, jclass cls,
        jstring secret) {
    return secret;
}
