/* Stand-in for the native-blackbox library (the sensor-fusion device behind com.selsatec.blackbox.sdk): no sensors are read; each GPS fix goes straight back through sdk.onDataChanged(Data), and the device reports itself not compatible. */
#include <jni.h>

#define SDK(name) Java_com_selsatec_blackbox_sdk_##name

JNIEXPORT void JNICALL SDK(init)(JNIEnv *env, jobject self, jobject asset_manager) {
}

JNIEXPORT void JNICALL SDK(resume)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL SDK(pause)(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL SDK(isCompatible)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* No fusion here, so there is no bearing to bound. */
JNIEXPORT void JNICALL SDK(setBearingRange)(JNIEnv *env, jobject self, jfloat bearing_range) {
}

static jdouble call_double(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->CallDoubleMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()D"));
}

static jfloat call_float(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->CallFloatMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()F"));
}

static void set_float(JNIEnv *env, jobject obj, jclass cls, const char *name, jfloat value) {
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), value);
}

JNIEXPORT void JNICALL SDK(updateGPS)(JNIEnv *env, jobject self, jobject location) {
    jclass lc = (*env)->GetObjectClass(env, location);
    jclass dc = (*env)->FindClass(env, "com/selsatec/blackbox/Data");
    jobject data = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "()V"));
    jlong ts = (*env)->CallLongMethod(env, location, (*env)->GetMethodID(env, lc, "getElapsedRealtimeNanos", "()J"));
    (*env)->SetLongField(env, data, (*env)->GetFieldID(env, dc, "ts", "J"), ts);
    set_float(env, data, dc, "latitude", (jfloat) call_double(env, location, lc, "getLatitude"));
    set_float(env, data, dc, "longitude", (jfloat) call_double(env, location, lc, "getLongitude"));
    set_float(env, data, dc, "speed", call_float(env, location, lc, "getSpeed"));
    set_float(env, data, dc, "bearing", call_float(env, location, lc, "getBearing"));
    set_float(env, data, dc, "accuracy", call_float(env, location, lc, "getAccuracy"));
    jclass sc = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, sc, "onDataChanged", "(Lcom/selsatec/blackbox/Data;)V"), data);
}
