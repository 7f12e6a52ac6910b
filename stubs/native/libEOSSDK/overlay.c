/*
 * Stand-in for the store SDK's native overlay entry points in libEOSSDK: a thin JNI shim that hands each native
 * method of EOSOverlay, EOSWindowCallback, EOSLogger and EOSLog to the Java stand-in eosstandin.OverlayNative.
 * (The sign-in and billing natives live beside it in eossdk.c.)
 */
#include <jni.h>

#define STANDIN "eosstandin/OverlayNative"

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnLoadURL(JNIEnv *env, jclass cls, jlong instanceId,
        jlong browserId, jboolean success) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "onLoadURL", "(JJZ)V"), instanceId,
            browserId, success);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnBrowserStatusChange(JNIEnv *env, jclass cls,
        jlong instanceId, jlong browserId, jobject status) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "onBrowserStatusChange", "(JJLjava/lang/Enum;)V"), instanceId,
            browserId, status);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnEvaluateJavascriptResult(JNIEnv *env, jclass cls,
        jlong instanceId, jlong browserId, jlong requestId, jstring result) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "onEvaluateJavascriptResult", "(JJJLjava/lang/String;)V"), instanceId,
            browserId, requestId, result);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnExecuteJavascriptFunction(JNIEnv *env, jclass cls,
        jlong instanceId, jlong browserId, jstring message) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "onExecuteJavascriptFunction", "(JJLjava/lang/String;)V"), instanceId,
            browserId, message);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_RequestReloadSocialOverlay(JNIEnv *env, jclass cls) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "requestReloadSocialOverlay", "()V"));
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSWindowCallback_handleInput(JNIEnv *env, jobject self,
        jint modifiers, jboolean pressed) {
    jclass c = standin(env);
    if (c == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "handleInput", "(IZ)V"), modifiers,
            pressed);
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLogger_Log(JNIEnv *env, jclass cls, jobject category,
        jobject level, jstring message) {
    jclass c = standin(env);
    if (c == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "log", "(Ljava/lang/Enum;Ljava/lang/Enum;Ljava/lang/String;)Z"),
            category, level, message);
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLog_IsIncludeRedactEnabled(JNIEnv *env, jclass cls) {
    jclass c = standin(env);
    if (c == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, c, (*env)->GetStaticMethodID(env, c, "isIncludeRedactEnabled", "()Z"));
}
