/*
 * Stand-in for the store SDK's sign-in natives in libEOSSDK: a thin JNI shim that hands EOSSDK.auth (the sign-in
 * redirect coming back from the browser) to the Java stand-in eosstandin.StoreSdk. (The overlay, logger and input
 * natives live beside it in overlay.c.)
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass cls, jstring response) {
    jclass c = (*env)->FindClass(env, "eosstandin/StoreSdk");
    if (c == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "auth", "(Ljava/lang/String;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, response);
}
