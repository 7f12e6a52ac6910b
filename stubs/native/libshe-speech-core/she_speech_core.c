/* Stand-in for the speech core's native library: a thin JNI shim that hands every native method of
 * com.quarenex.she.SheSpeechCore to the Java stand-in speechengine.SpeechEngine, where the behaviour is. */
#include <jni.h>

static jclass engine;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass local = (*env)->FindClass(env, "speechengine/SpeechEngine");
    if (local == NULL) return JNI_ERR;
    engine = (jclass) (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return JNI_VERSION_1_6;
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetStaticMethodID(env, engine, name, signature);
}

#define CORE(name) Java_com_quarenex_she_SheSpeechCore_##name

JNIEXPORT jlong JNICALL CORE(createVad)(JNIEnv *env, jclass cls) {
    jmethodID m = method(env, "createVad", "()J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, engine, m);
}

JNIEXPORT jfloatArray JNICALL CORE(pcm16ToFloat)(JNIEnv *env, jclass cls, jshortArray pcm, jint count) {
    jmethodID m = method(env, "pcm16ToFloat", "([SI)[F");
    return m == NULL ? NULL : (jfloatArray) (*env)->CallStaticObjectMethod(env, engine, m, pcm, count);
}

JNIEXPORT jint JNICALL CORE(acceptVadSamples)(JNIEnv *env, jclass cls, jlong vad, jfloatArray samples) {
    jmethodID m = method(env, "acceptVadSamples", "(J[F)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine, m, vad, samples);
}

JNIEXPORT jfloat JNICALL CORE(currentRms)(JNIEnv *env, jclass cls, jlong vad) {
    jmethodID m = method(env, "currentRms", "(J)F");
    return m == NULL ? 0.0f : (*env)->CallStaticFloatMethod(env, engine, m, vad);
}

JNIEXPORT void JNICALL CORE(destroyVad)(JNIEnv *env, jclass cls, jlong vad) {
    jmethodID m = method(env, "destroyVad", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine, m, vad);
}

JNIEXPORT jlong JNICALL CORE(createOfflineRecognizer)(JNIEnv *env, jclass cls, jstring model, jstring tokens,
        jstring language, jint threads, jstring engineName, jstring optionalModel) {
    jmethodID m = method(env, "createOfflineRecognizer",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, engine, m, model, tokens, language, threads, engineName,
        optionalModel);
}

JNIEXPORT void JNICALL CORE(destroyOfflineRecognizer)(JNIEnv *env, jclass cls, jlong recognizer) {
    jmethodID m = method(env, "destroyOfflineRecognizer", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine, m, recognizer);
}

JNIEXPORT jlong JNICALL CORE(createOfflineStream)(JNIEnv *env, jclass cls, jlong recognizer) {
    jmethodID m = method(env, "createOfflineStream", "(J)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, engine, m, recognizer);
}

JNIEXPORT void JNICALL CORE(acceptWaveform)(JNIEnv *env, jclass cls, jlong stream, jfloatArray samples) {
    jmethodID m = method(env, "acceptWaveform", "(J[F)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine, m, stream, samples);
}

JNIEXPORT void JNICALL CORE(decodeStream)(JNIEnv *env, jclass cls, jlong recognizer, jlong stream) {
    jmethodID m = method(env, "decodeStream", "(JJ)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine, m, recognizer, stream);
}

JNIEXPORT jstring JNICALL CORE(getResultText)(JNIEnv *env, jclass cls, jlong stream) {
    jmethodID m = method(env, "getResultText", "(J)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, engine, m, stream);
}

JNIEXPORT void JNICALL CORE(destroyOfflineStream)(JNIEnv *env, jclass cls, jlong stream) {
    jmethodID m = method(env, "destroyOfflineStream", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine, m, stream);
}
