/*
 * Stand-in for the app's native library libshe-epic: a thin JNI shim that hands each native method of
 * com.quarenex.she.EpicStorePlugin to the Java stand-in eosstandin.SheEpicNative, and on nativeTick passes each
 * finished operation back to the plugin's onNativeResult, as the library does.
 */
#include <jni.h>

#define STANDIN "eosstandin/SheEpicNative"
#define RESULT "eosstandin/SheEpicNative$Result"
#define S "Ljava/lang/String;"

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

JNIEXPORT jstring JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeInitialize(JNIEnv *env, jobject self,
        jstring filesDirectory, jstring cacheDirectory, jstring sdkVersion, jstring productId, jstring sandboxId,
        jstring deploymentId, jstring clientId, jstring clientSecret) {
    jclass c = standin(env);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "initialize", "(" S S S S S S S S ")" S);
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, filesDirectory, cacheDirectory, sdkVersion, productId,
            sandboxId, deploymentId, clientId, clientSecret);
}

static jobject field(JNIEnv *env, jclass cls, jobject obj, const char *name) {
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, S));
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeTick(JNIEnv *env, jobject self) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "tick", "()V"));
    if ((*env)->ExceptionCheck(env)) return;
    jclass r = (*env)->FindClass(env, RESULT);
    if (r == NULL) return;
    jmethodID poll = (*env)->GetStaticMethodID(env, c, "poll", "()L" RESULT ";");
    jmethodID deliver = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNativeResult",
            "(JZ" S S S S S S ")V");
    if (poll == NULL || deliver == NULL) return;
    jobject result;
    while ((result = (*env)->CallStaticObjectMethod(env, c, poll)) != NULL) {
        jlong requestId = (*env)->GetLongField(env, result, (*env)->GetFieldID(env, r, "requestId", "J"));
        jboolean ok = (*env)->GetBooleanField(env, result, (*env)->GetFieldID(env, r, "ok", "Z"));
        jobject code = field(env, r, result, "code");
        jobject stage = field(env, r, result, "stage");
        jobject nativeCode = field(env, r, result, "nativeCode");
        jobject account = field(env, r, result, "epicAccountId");
        jobject idToken = field(env, r, result, "idToken");
        jobject purchaseToken = field(env, r, result, "purchaseToken");
        (*env)->CallVoidMethod(env, self, deliver, requestId, ok, code, stage, nativeCode, account, idToken,
                purchaseToken);
        (*env)->DeleteLocalRef(env, code);
        (*env)->DeleteLocalRef(env, stage);
        (*env)->DeleteLocalRef(env, nativeCode);
        (*env)->DeleteLocalRef(env, account);
        (*env)->DeleteLocalRef(env, idToken);
        (*env)->DeleteLocalRef(env, purchaseToken);
        (*env)->DeleteLocalRef(env, result);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeSetApplicationStatus(JNIEnv *env, jobject self,
        jboolean active) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "setApplicationStatus", "(Z)V"), active);
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeReleasePlatform(JNIEnv *env, jobject self) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "releasePlatform", "()V"));
}

JNIEXPORT jstring JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeGetAccountId(JNIEnv *env, jobject self) {
    jclass c = standin(env);
    if (c == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getAccountId", "()" S));
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeLogout(JNIEnv *env, jobject self, jlong requestId) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "logout", "(J)V"), requestId);
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeCheckout(JNIEnv *env, jobject self, jlong requestId,
        jstring offerId, jstring epicAccountId) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "checkout", "(J" S S ")V"), requestId,
            offerId, epicAccountId);
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativePrepareCheckout(JNIEnv *env, jobject self,
        jlong requestId, jstring offerId, jstring epicAccountId) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "prepareCheckout", "(J" S S ")V"),
            requestId, offerId, epicAccountId);
}

JNIEXPORT void JNICALL Java_com_quarenex_she_EpicStorePlugin_nativeAuthorizePayment(JNIEnv *env, jobject self,
        jlong requestId, jboolean continuingLogin) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "authorizePayment", "(JZ)V"), requestId,
            continuingLogin);
}
