/* Stand-in for the native live-roads-layer library (renderer of the car, arrow, pulse and horizon layers): each create() hands out a new handle that keeps what the setters send; nothing is drawn, no model is read, and every model offers the same few animations. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CLS(name) Java_com_mapbox_mapboxsdk_style_layers_SelsaTecLayer_##name

struct layer {
    double lat, lng, elev, bearing, zoom, speed, scale, glow_scale, opacity, bearing_offset;
    long paint, animation_index, paused_frame, rotation_index;
    double rotation[4];
    int playing, camera_lock, brakes, left, right, front_lights;
    long horizon_hi, horizon_lo;
    char model[1024];
};

#define L(handle) ((struct layer *) (intptr_t) (handle))

static jlong create_layer(void) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct layer));
}

JNIEXPORT jlong JNICALL Java_com_mapbox_mapboxsdk_style_layers_SelsaTecHorizon_create(JNIEnv *env, jclass cls) {
    return create_layer();
}

JNIEXPORT void JNICALL Java_com_mapbox_mapboxsdk_style_layers_SelsaTecHorizon_set_1horizon_1colors(JNIEnv *env, jclass cls, jlong ctx, jlong hi, jlong lo) {
    L(ctx)->horizon_hi = hi;
    L(ctx)->horizon_lo = lo;
}

JNIEXPORT jlong JNICALL CLS(create)(JNIEnv *env, jclass cls) {
    return create_layer();
}

JNIEXPORT void JNICALL CLS(resume_1animation)(JNIEnv *env, jclass cls, jlong ctx) {
    L(ctx)->playing = 1;
}

JNIEXPORT void JNICALL CLS(pause_1animation_1frame)(JNIEnv *env, jclass cls, jlong ctx, jlong frame) {
    L(ctx)->playing = 0;
    L(ctx)->paused_frame = frame;
}

JNIEXPORT void JNICALL CLS(set_1animation_1speed)(JNIEnv *env, jclass cls, jlong ctx, jdouble speed) {
    L(ctx)->speed = speed;
}

JNIEXPORT void JNICALL CLS(set_1animation_1index)(JNIEnv *env, jclass cls, jlong ctx, jlong index) {
    L(ctx)->animation_index = index;
}

/* Models load at once: there is nothing to read. */
JNIEXPORT jboolean JNICALL CLS(is_1car_1loading)(JNIEnv *env, jclass cls, jlong ctx) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL CLS(set_1car_1zoom)(JNIEnv *env, jclass cls, jlong ctx, jdouble zoom) {
    L(ctx)->zoom = zoom;
}

JNIEXPORT void JNICALL CLS(set_1car_1paint)(JNIEnv *env, jclass cls, jlong ctx, jlong paint) {
    L(ctx)->paint = paint;
}

JNIEXPORT void JNICALL CLS(set_1car_1model)(JNIEnv *env, jclass cls, jlong ctx, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(L(ctx)->model, chars, sizeof(L(ctx)->model) - 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL CLS(set_1car_1position)(JNIEnv *env, jclass cls, jlong ctx, jdouble lat, jdouble lng, jdouble elev) {
    L(ctx)->lat = lat;
    L(ctx)->lng = lng;
    L(ctx)->elev = elev;
}

JNIEXPORT void JNICALL CLS(set_1car_1rotation)(JNIEnv *env, jclass cls, jlong ctx, jlong index, jdouble x, jdouble y, jdouble z, jdouble w) {
    L(ctx)->rotation_index = index;
    L(ctx)->rotation[0] = x;
    L(ctx)->rotation[1] = y;
    L(ctx)->rotation[2] = z;
    L(ctx)->rotation[3] = w;
}

JNIEXPORT void JNICALL CLS(set_1camera_1lock)(JNIEnv *env, jclass cls, jlong ctx, jboolean locked) {
    L(ctx)->camera_lock = locked;
}

JNIEXPORT void JNICALL CLS(set_1car_1bearing)(JNIEnv *env, jclass cls, jlong ctx, jdouble bearing) {
    L(ctx)->bearing = bearing;
}

JNIEXPORT void JNICALL CLS(set_1car_1lights)(JNIEnv *env, jclass cls, jlong ctx, jboolean brakes, jboolean left, jboolean right) {
    L(ctx)->brakes = brakes;
    L(ctx)->left = left;
    L(ctx)->right = right;
}

JNIEXPORT void JNICALL CLS(set_1car_1front_1lights)(JNIEnv *env, jclass cls, jlong ctx, jboolean front_lights) {
    L(ctx)->front_lights = front_lights;
}

JNIEXPORT void JNICALL CLS(set_1bearing_1offset)(JNIEnv *env, jclass cls, jlong ctx, jdouble offset) {
    L(ctx)->bearing_offset = offset;
}

JNIEXPORT void JNICALL CLS(set_1car_1scale)(JNIEnv *env, jclass cls, jlong ctx, jdouble scale) {
    L(ctx)->scale = scale;
}

JNIEXPORT void JNICALL CLS(set_1car_1glow_1scale)(JNIEnv *env, jclass cls, jlong ctx, jdouble scale) {
    L(ctx)->glow_scale = scale;
}

JNIEXPORT void JNICALL CLS(set_1car_1opacity)(JNIEnv *env, jclass cls, jlong ctx, jdouble opacity) {
    L(ctx)->opacity = opacity;
}

/* Clip names as a model file gives them. LocationLayer maps them, in its default scheme, to idle, move,
   start and end, and in the preman/pregirl scheme to idle, move and start. */
static const struct { const char *name; int duration, frames_count; } animations[] = {
    {"Idle", 2000, 60},
    {"Walk", 1000, 30},
    {"END - Burnout", 2000, 60},
    {"START - Stretch", 2000, 60},
};

JNIEXPORT jobjectArray JNICALL CLS(get_1animations)(JNIEnv *env, jclass cls, jlong ctx) {
    jclass animation = (*env)->FindClass(env, "com/mapbox/mapboxsdk/style/layers/SelsaTecLayer$Animation");
    jmethodID init = (*env)->GetMethodID(env, animation, "<init>", "()V");
    jfieldID duration = (*env)->GetFieldID(env, animation, "duration", "I");
    jfieldID frames_count = (*env)->GetFieldID(env, animation, "frames_count", "I");
    jfieldID name = (*env)->GetFieldID(env, animation, "name", "Ljava/lang/String;");
    int count = sizeof(animations) / sizeof(animations[0]);
    jobjectArray result = (*env)->NewObjectArray(env, count, animation, NULL);
    for (int i = 0; i < count; i++) {
        jobject a = (*env)->NewObject(env, animation, init);
        (*env)->SetIntField(env, a, duration, animations[i].duration);
        (*env)->SetIntField(env, a, frames_count, animations[i].frames_count);
        (*env)->SetObjectField(env, a, name, (*env)->NewStringUTF(env, animations[i].name));
        (*env)->SetObjectArrayElement(env, result, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    return result;
}
