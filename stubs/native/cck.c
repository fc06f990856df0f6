/*
 * STAND-IN for libcck, the crypto kit's native library (not the real library, which is not
 * available). It implements the native methods the kit's Java classes declare in the plainest
 * way that lets the Java code run:
 *  - no TLS: the "TLS" socket natives pass the application bytes unchanged over the socket the
 *    Java side opened; the handshake completes at once, with no peer certificates, and reports
 *    protocol "NONE" and cipher suite "SSL_NULL_WITH_NULL_NULL";
 *  - the SDK state (init status, FIPS flag, feature switches) is kept in this library;
 *  - the RSA primitives (NativeCrypto) and private-key operations (NativePKOp) are forwarded to
 *    the Java half of this stand-in, com.pelvaro.cck.standin.CckNativeStandIn (stubs/java), which
 *    uses the JVM's own providers.
 * Built from source by the build (stubs/native/build.sh).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <fcntl.h>
#include <unistd.h>

#define PKG "com/pelvaro/cck/"
#define STANDIN PKG "standin/CckNativeStandIn"

/* status codes the stand-in hands back */
#define ST_OK            0
#define ST_NOT_INIT      0x190   /* SDK not set up */
#define ST_BAD_CONTEXT   0x191   /* no such context */
#define ST_PKOP_FAILED   0x1A0   /* a NativePKOp operation failed */
#define CKR_FUNCTION_NOT_SUPPORTED 0x54

static int sdk_initialised = 0;
static int fips_mode = 0;
static int compliance_mode = 0;
static int root_ca_count = 0;
static int features[2];

/* one connection */
typedef struct {
    uint32_t magic;
    int handshaken;
    int trust_all;
    int protocols;
    int port;
    unsigned char address[16];
    int address_len;
    unsigned char session_id[16];
} cck_ctx;

#define CTX_MAGIC 0xCC0C7E11u

static cck_ctx *ctx_of(jlong p) {
    cck_ctx *c = (cck_ctx *) (intptr_t) p;
    return (c != NULL && c->magic == CTX_MAGIC) ? c : NULL;
}

static void random_bytes(unsigned char *buf, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY);
    size_t got = 0;
    if (fd >= 0) {
        while (got < n) {
            ssize_t r = read(fd, buf + got, n - got);
            if (r <= 0) break;
            got += (size_t) r;
        }
        close(fd);
    }
    for (; got < n; got++) buf[got] = (unsigned char) rand();
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFieldID(env, cls, name, sig);
}

/* ---------------------------------------------------------------- CCK */

JNIEXPORT void JNICALL Java_com_pelvaro_cck_CCK_nativeSetFIPSMode(JNIEnv *env, jclass cls, jint enabled) {
    fips_mode = enabled ? 1 : 0;
}

/* ---------------------------------------------------------------- CitrixSSLSocketFactory */

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocketFactory_nativeGetFIPSMode(JNIEnv *env, jclass cls) {
    return fips_mode;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocketFactory_nativeInitNative(JNIEnv *env, jclass cls,
        jobjectArray roots, jint compliance) {
    root_ca_count = roots != NULL ? (*env)->GetArrayLength(env, roots) : 0;
    compliance_mode = compliance;
    sdk_initialised = 1;
    return ST_OK;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocketFactory_nativeInitPKCS11(JNIEnv *env, jclass cls,
        jlong functionList, jobject callback) {
    /* the stand-in drives no PKCS#11 device */
    return CKR_FUNCTION_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocketFactory_nativeTerminate(JNIEnv *env, jclass cls) {
    int was = sdk_initialised;
    sdk_initialised = 0;
    root_ca_count = 0;
    return was ? ST_OK : ST_NOT_INIT;
}

/* ---------------------------------------------------------------- CCKConfig (policy) */

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativePolicyCreate(JNIEnv *env, jobject self) {
    return sdk_initialised ? ST_OK : ST_NOT_INIT;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativeGetProtocolMaxByteOverhead(JNIEnv *env, jclass cls,
        jint protocols) {
    return 0; /* bytes pass unchanged */
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativePolicySet2ForContext(JNIEnv *env, jobject self,
        jlong ctxptr, jint protocols, jbyteArray address, jint port) {
    cck_ctx *c = ctx_of(ctxptr);
    if (c == NULL) return ST_BAD_CONTEXT;
    c->protocols = protocols;
    c->port = port;
    c->address_len = 0;
    if (address != NULL) {
        jsize n = (*env)->GetArrayLength(env, address);
        if (n > (jsize) sizeof(c->address)) n = sizeof(c->address);
        (*env)->GetByteArrayRegion(env, address, 0, n, (jbyte *) c->address);
        c->address_len = n;
    }
    return ST_OK;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativePolicySetCommonName(JNIEnv *env, jobject self,
        jstring name) {
    return ST_OK;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativePolicySetClientCertificateSelector(JNIEnv *env,
        jobject self, jobject selector) {
    return ST_OK;
}

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativePolicyAddCA(JNIEnv *env, jobject self, jbyteArray ca) {
}

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativeSetCipherSuites(JNIEnv *env, jobject self, jint v) {
}

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativeSetChainBuildingPolicy(JNIEnv *env, jobject self, jint v) {
}

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativeSetRevocation(JNIEnv *env, jobject self, jint v) {
}

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CCKConfig_nativeAllowLegacyHelloMessages(JNIEnv *env, jobject self,
        jboolean allow) {
}

/* ---------------------------------------------------------------- CitrixSSLContext */

JNIEXPORT void JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLContext_nativeFeatureCtrl(JNIEnv *env, jclass cls,
        jint feature, jint value) {
    if (feature >= 0 && feature < (jint) (sizeof(features) / sizeof(features[0]))) features[feature] = value;
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLContext_nativeGetPeerCerts(JNIEnv *env, jclass cls,
        jlong ctx) {
    return NULL; /* no handshake, no peer chain */
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLContext_nativeGetSessionID(JNIEnv *env, jclass cls,
        jlong ctx) {
    cck_ctx *c = ctx_of(ctx);
    jbyteArray id = (*env)->NewByteArray(env, c != NULL ? sizeof(c->session_id) : 0);
    if (c != NULL) (*env)->SetByteArrayRegion(env, id, 0, sizeof(c->session_id), (jbyte *) c->session_id);
    return id;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLContext_nativeSetIdentity(JNIEnv *env, jclass cls,
        jlong ctx, jbyteArray cert, jbyteArray key) {
    return ctx_of(ctx) != NULL ? ST_OK : ST_BAD_CONTEXT;
}

/* ---------------------------------------------------------------- CitrixSSLSocket */

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeContextInitialise(JNIEnv *env, jobject self) {
    if (!sdk_initialised) return ST_NOT_INIT;
    cck_ctx *c = calloc(1, sizeof(cck_ctx));
    if (c == NULL) return ST_BAD_CONTEXT;
    c->magic = CTX_MAGIC;
    random_bytes(c->session_id, sizeof(c->session_id));
    (*env)->SetLongField(env, self, field(env, self, "nativeContext", "J"), (jlong) (intptr_t) c);
    return ST_OK;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeContextDestroy(JNIEnv *env, jobject self) {
    jfieldID f = field(env, self, "nativeContext", "J");
    cck_ctx *c = ctx_of((*env)->GetLongField(env, self, f));
    (*env)->SetLongField(env, self, f, (jlong) 0);
    if (c == NULL) return 0;
    c->magic = 0;
    free(c);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeContextSetParams(JNIEnv *env, jobject self,
        jlong ctx, jboolean trustAll, jobject factory) {
    cck_ctx *c = ctx_of(ctx);
    if (c == NULL) return ST_BAD_CONTEXT;
    c->trust_all = trustAll ? 1 : 0;
    return ST_OK;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeHandshake(JNIEnv *env, jobject self, jlong ctx) {
    cck_ctx *c = ctx_of(ctx);
    if (c == NULL) return ST_BAD_CONTEXT;
    /* nothing to send: the stand-in's handshake is complete at once */
    (*env)->SetIntField(env, self, field(env, self, "outputLength", "I"), 0);
    c->handshaken = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeDoCertEnumeration(JNIEnv *env, jobject self,
        jlong ctx) {
    return ctx_of(ctx) != NULL ? ST_OK : ST_BAD_CONTEXT;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeGetSessionByteOverhead(JNIEnv *env, jclass cls,
        jlong ctx) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeGetActiveProtocol(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "NONE");
}

JNIEXPORT jstring JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeGetActiveCipher(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "SSL_NULL_WITH_NULL_NULL");
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLSocket_nativeGetPeerCAHints(JNIEnv *env, jobject self,
        jlong ctx) {
    return NULL;
}

/* ---------------------------------------------------------------- streams: bytes pass unchanged */

/* copies buffered peer bytes (the stream's buffer[bufferPos..bufferLimit)) to the caller; -1 asks for more */
JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLInputStream_decryptInto(JNIEnv *env, jobject self,
        jlong ctx, jbyteArray buf, jint offset, jint len) {
    if (ctx_of(ctx) == NULL) return -3;
    jfieldID fpos = field(env, self, "bufferPos", "I");
    jint pos = (*env)->GetIntField(env, self, fpos);
    jint limit = (*env)->GetIntField(env, self, field(env, self, "bufferLimit", "I"));
    if (pos >= limit) return -1;
    jint n = limit - pos < len ? limit - pos : len;
    jbyteArray in = (jbyteArray) (*env)->GetObjectField(env, self, field(env, self, "buffer", "[B"));
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, buf, offset, n, src + pos);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->SetIntField(env, self, fpos, pos + n);
    return n;
}

/* copies as much of the caller's bytes as outBuf holds; chunkLength tells how many were taken */
JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLOutputStream_encryptData(JNIEnv *env, jobject self,
        jlong ctx, jbyteArray buf, jint offset, jint len, jbyteArray outBuf) {
    jfieldID fchunk = field(env, self, "chunkLength", "I");
    if (ctx_of(ctx) == NULL) {
        (*env)->SetIntField(env, self, fchunk, -1);
        return 0;
    }
    jint cap = (*env)->GetArrayLength(env, outBuf);
    jint n = len < cap ? len : cap;
    jbyte *src = (*env)->GetByteArrayElements(env, buf, NULL);
    (*env)->SetByteArrayRegion(env, outBuf, 0, n, src + offset);
    (*env)->ReleaseByteArrayElements(env, buf, src, JNI_ABORT);
    (*env)->SetIntField(env, self, fchunk, n);
    return n;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_ssl_CitrixSSLOutputStream_generateClose(JNIEnv *env, jobject self,
        jlong ctx, jbyteArray outBuf) {
    return 0; /* no close record without TLS */
}

/* ---------------------------------------------------------------- CertificateHandler */

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jsse_ssl_CertificateHandler_getBinaryCertificateImage(JNIEnv *env,
        jclass cls, jstring handle) {
    return NULL; /* the stand-in holds no native certificate objects */
}

/* ---------------------------------------------------------------- forwarding to the Java half */

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

/* clears a pending Java exception; returns 1 if there was one */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jce_NativeCrypto_RSASize(JNIEnv *env, jclass cls, jbyteArray key,
        jboolean isPrivate) {
    jclass s = standin(env);
    if (s == NULL) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, s, "rsaSize", "([BZ)I");
    jint r = (*env)->CallStaticIntMethod(env, s, m, key, isPrivate);
    return failed(env) ? 0 : r;
}

static jbyteArray rsa(JNIEnv *env, jbyteArray data, jbyteArray key, jboolean isPrivate, jboolean encrypt, jint padding) {
    jclass s = standin(env);
    if (s == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, s, "rsa", "([B[BZZI)[B");
    jbyteArray r = (jbyteArray) (*env)->CallStaticObjectMethod(env, s, m, data, key, isPrivate, encrypt, padding);
    return failed(env) ? NULL : r;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jce_NativeCrypto_RSAPrivateEncrypt(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key, jint padding) {
    return rsa(env, data, key, JNI_TRUE, JNI_TRUE, padding);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jce_NativeCrypto_RSAPrivateDecrypt(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key, jint padding) {
    return rsa(env, data, key, JNI_TRUE, JNI_FALSE, padding);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jce_NativeCrypto_RSAPublicEncrypt(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key, jint padding) {
    return rsa(env, data, key, JNI_FALSE, JNI_TRUE, padding);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jce_NativeCrypto_RSAPublicDecrypt(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key, jint padding) {
    return rsa(env, data, key, JNI_FALSE, JNI_FALSE, padding);
}

/* ---------------------------------------------------------------- NativePKOp */

static void set_pkop_status(JNIEnv *env, jclass cls, jint status) {
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "status", "I"), status);
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_pkop_NativePKOp_clearPkinitOp(JNIEnv *env, jclass cls) {
    jclass s = standin(env);
    if (s == NULL) return 0;
    (*env)->CallStaticBooleanMethod(env, s, (*env)->GetStaticMethodID(env, s, "clear", "()Z"));
    int bad = failed(env);
    set_pkop_status(env, cls, bad ? ST_PKOP_FAILED : ST_OK);
    return bad ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_cck_jsse_pkop_NativePKOp_importPKCS12DataBlob(JNIEnv *env, jclass cls,
        jbyteArray blob, jstring password) {
    jclass s = standin(env);
    if (s == NULL) return ST_PKOP_FAILED;
    jmethodID m = (*env)->GetStaticMethodID(env, s, "importPkcs12", "([BLjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, s, m, blob, password);
    jint status = failed(env) ? ST_PKOP_FAILED : ST_OK;
    set_pkop_status(env, cls, status);
    return status;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvaro_cck_jsse_pkop_NativePKOp_processPkinitOpRequest(JNIEnv *env, jclass cls,
        jbyteArray challenge) {
    jclass s = standin(env);
    if (s == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, s, "answerChallenge", "([B)[B");
    jbyteArray r = (jbyteArray) (*env)->CallStaticObjectMethod(env, s, m, challenge);
    if (failed(env)) r = NULL;
    set_pkop_status(env, cls, r != NULL ? ST_OK : ST_PKOP_FAILED);
    return r;
}
