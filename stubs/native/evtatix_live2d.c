/*
 * Stand-in for the Cubism GPU renderer (libevtatix_live2d): it draws nothing. Each scene keeps what
 * Live2DGpu hands it (the Surface, the last frame's parameter values) and answers from that;
 * textures are taken and dropped. The model's bounds and mesh count are plain values of this
 * stand-in, not read from the moc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_space_evtatix_live2d_Live2DGpu_##name

typedef struct {
  jobject surface;
  int valueCount, width, height, shaderLoads;
  double *values;
  jbyte rgba[4];
} Scene;

static int shaderSourcesCached;

static double micros(struct timespec *from, struct timespec *to) {
  return (to->tv_sec - from->tv_sec) * 1e6 + (to->tv_nsec - from->tv_nsec) / 1e3;
}

static jdoubleArray doubles(JNIEnv *env, jdouble *values, int count) {
  jdoubleArray result = (*env)->NewDoubleArray(env, count);
  (*env)->SetDoubleArrayRegion(env, result, 0, count, values);
  return result;
}

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jobject self, jbyteArray moc, jbyteArray physics) {
  jbyte magic[4] = {0};
  if ((*env)->GetArrayLength(env, moc) >= 4) (*env)->GetByteArrayRegion(env, moc, 0, 4, magic);
  if (memcmp(magic, "MOC3", 4) != 0) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Invalid moc");
    return 0;
  }
  Scene *s = calloc(1, sizeof(Scene));
  s->shaderLoads = !shaderSourcesCached;
  shaderSourcesCached = 1;
  return (jlong)(intptr_t)s;
}

JNIEXPORT jdoubleArray FN(nativeInfo)(JNIEnv *env, jobject self, jlong handle) {
  /* bounds x, y, width, height; mesh count; largest texture side; full NPOT support; shader loads */
  jdouble info[8] = {-1, -1, 2, 2, 1, 4096, 0, ((Scene *)(intptr_t)handle)->shaderLoads};
  return doubles(env, info, 8);
}

JNIEXPORT void FN(nativeTexture)(JNIEnv *env, jobject self, jlong handle, jint index, jobject bitmap) {}

JNIEXPORT void FN(nativeSurface)(JNIEnv *env, jobject self, jlong handle, jobject surface) {
  Scene *s = (Scene *)(intptr_t)handle;
  if (s->surface) (*env)->DeleteGlobalRef(env, s->surface);
  s->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
}

JNIEXPORT jdoubleArray FN(nativeFrame)(JNIEnv *env, jobject self, jlong handle, jobjectArray ids, jdoubleArray values,
                                       jintArray blends, jdouble delta) {
  Scene *s = (Scene *)(intptr_t)handle;
  struct timespec t0, t1, t2, t3;
  clock_gettime(CLOCK_MONOTONIC, &t0);
  /* update: keep the parameter values */
  s->valueCount = (*env)->GetArrayLength(env, values);
  s->values = realloc(s->values, sizeof(double) * (s->valueCount + 1));
  (*env)->GetDoubleArrayRegion(env, values, 0, s->valueCount, s->values);
  clock_gettime(CLOCK_MONOTONIC, &t1);
  /* submit: the frame's colour is its first three values, each clamped to 0..1 */
  for (int c = 0; c < 3; c++) {
    double v = c < s->valueCount ? s->values[c] : 0;
    s->rgba[c] = (jbyte)(unsigned char)(255 * (v < 0 ? 0 : v > 1 ? 1 : v));
  }
  s->rgba[3] = (jbyte)255;
  clock_gettime(CLOCK_MONOTONIC, &t2);
  /* present: into the Surface held now, at the size it was made for */
  s->width = s->height = 0;
  if (s->surface) {
    jclass cls = (*env)->GetObjectClass(env, s->surface);
    s->width = (*env)->GetIntField(env, s->surface, (*env)->GetFieldID(env, cls, "width", "I"));
    s->height = (*env)->GetIntField(env, s->surface, (*env)->GetFieldID(env, cls, "height", "I"));
  }
  clock_gettime(CLOCK_MONOTONIC, &t3);
  jdouble timings[5] = {micros(&t0, &t1), micros(&t1, &t2), micros(&t2, &t3), s->width, s->height};
  return doubles(env, timings, 5);
}

JNIEXPORT jbyteArray FN(nativeSnapshot)(JNIEnv *env, jobject self, jlong handle) {
  Scene *s = (Scene *)(intptr_t)handle;
  jsize size = s->width * s->height * 4;
  jbyteArray result = (*env)->NewByteArray(env, size);
  jbyte *pixels = (*env)->GetPrimitiveArrayCritical(env, result, NULL);
  for (jsize i = 0; i < size; i++) pixels[i] = s->rgba[i % 4];
  (*env)->ReleasePrimitiveArrayCritical(env, result, pixels, 0);
  return result;
}

JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
  Scene *s = (Scene *)(intptr_t)handle;
  if (s->surface) (*env)->DeleteGlobalRef(env, s->surface);
  free(s->values);
  free(s);
}
