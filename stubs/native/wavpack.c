/* Stand-in for the "wavpack" JNI library of sounds.wv.WavPackDecoder, on Debian's libwavpack. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <wavpack/wavpack.h>
#include "handles.h"

typedef struct {
    WavpackContext *wpc;
    int channels;
    int bytes;
    int isFloat;
} WavPack;

/* Fills {rate, channels, bitdepth, frames} and returns a handle, or 0. Samples are delivered in
   whole bytes (bitdepth = 8 * bytes a sample); floating-point files as 32-bit integers. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray format)
{
    char error[81];
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    WavpackContext *wpc = WavpackOpenFileInput(p, error, OPEN_WVC | OPEN_NORMALIZE, 0);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!wpc)
        return 0;
    WavPack *w = malloc(sizeof(WavPack));
    w->wpc = wpc;
    w->channels = WavpackGetNumChannels(wpc);
    w->isFloat = (WavpackGetMode(wpc) & MODE_FLOAT) != 0;
    w->bytes = w->isFloat ? 4 : WavpackGetBytesPerSample(wpc);
    int h = handle_put(w);
    if (!h) {
        WavpackCloseFile(wpc);
        free(w);
        return 0;
    }
    jint f[4] = {(jint) WavpackGetSampleRate(wpc), w->channels, w->bytes * 8, (jint) WavpackGetNumSamples64(wpc)};
    (*env)->SetIntArrayRegion(env, format, 0, 4, f);
    return h;
}

/* Fills buffer with whole frames of little-endian PCM (8 bits unsigned) up to length bytes;
   returns the bytes, -1 at the end. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_decode(JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer, jint length)
{
    WavPack *w = handle_get(handle);
    if (!w)
        return -1;
    uint32_t frames = length / (w->bytes * w->channels);
    int32_t *samples = malloc((size_t) frames * w->channels * sizeof(int32_t));
    uint32_t n = WavpackUnpackSamples(w->wpc, samples, frames);
    int count = n * w->channels;
    unsigned char *out = malloc((size_t) count * w->bytes);
    for (int i = 0; i < count; i++) {
        int32_t v = samples[i];
        if (w->isFloat) {
            float f;
            memcpy(&f, &v, sizeof(f));
            double d = f * 2147483648.0;
            v = d >= 2147483647.0 ? INT32_MAX : d <= -2147483648.0 ? INT32_MIN : (int32_t) d;
        }
        if (w->bytes == 1)
            v += 128;
        for (int b = 0; b < w->bytes; b++)
            out[i * w->bytes + b] = (unsigned char) (v >> (8 * b));
    }
    if (count > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, count * w->bytes, (jbyte *) out);
    free(out);
    free(samples);
    return n > 0 ? count * w->bytes : -1;
}

/* Fraction of the file decoded, 0..1. */
JNIEXPORT jdouble JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_progress(JNIEnv *env, jobject thiz, jint handle)
{
    WavPack *w = handle_get(handle);
    return w ? WavpackGetProgress(w->wpc) : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    WavPack *w = handle_take(handle);
    if (w) {
        WavpackCloseFile(w->wpc);
        free(w);
    }
}
