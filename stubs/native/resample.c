/* Stand-in for the "resample" JNI library of effects.Resample, on Debian's libresample. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libresample.h>
#include "handles.h"

typedef struct {
    void *rs;
    float *in, *pending;   /* this channel's input; output not yet handed out */
    int in_cap, npending, pending_cap;
} Resampler;

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_init(JNIEnv *env, jobject thiz, jint high, jdouble min_factor, jdouble max_factor)
{
    Resampler *r = calloc(1, sizeof(Resampler));
    if (!r || !(r->rs = resample_open(high, min_factor, max_factor))) {
        free(r);
        return 0;
    }
    int h = handle_put(r);
    if (!h) {
        resample_close(r->rs);
        free(r);
    }
    return h;
}

/*
 * Resamples channel ch of the interleaved block in[0..count) (stride channels) by factor and writes the samples
 * interleaved to out[ch + j * channels], j < capacity / channels; output beyond that waits for the next call.
 * last flushes the resampler and may fill the whole out array, as no call follows. Returns j, or -1 on error.
 */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_process(JNIEnv *env, jobject thiz, jint h, jdouble factor,
        jfloatArray in, jint count, jboolean last, jfloatArray out, jint capacity, jint channels, jint ch)
{
    Resampler *r = handle_get(h);
    if (channels < 1)
        channels = 1;
    if (!r || ch < 0 || ch >= channels || count < 0)
        return -1;
    if (count > (*env)->GetArrayLength(env, in))
        count = (*env)->GetArrayLength(env, in);
    int frames = count / channels;
    if (frames > r->in_cap) {
        r->in = realloc(r->in, frames * sizeof(float));
        r->in_cap = frames;
    }
    float *src = (*env)->GetFloatArrayElements(env, in, NULL);
    for (int i = 0; i < frames; i++)
        r->in[i] = src[ch + i * channels];
    (*env)->ReleaseFloatArrayElements(env, in, src, JNI_ABORT);

    int pos = 0;
    for (;;) {
        if (r->pending_cap - r->npending < 4096) {
            r->pending_cap = r->npending + 4096 + frames * (factor > 1 ? factor : 1);
            r->pending = realloc(r->pending, r->pending_cap * sizeof(float));
        }
        int used = 0;
        int n = resample_process(r->rs, factor, r->in + pos, frames - pos, last, &used,
                                 r->pending + r->npending, r->pending_cap - r->npending);
        if (n < 0)
            return -1;
        r->npending += n;
        pos += used;
        if (n == 0 && used == 0)
            break;
    }

    jsize out_len = (*env)->GetArrayLength(env, out);
    int j = (last || capacity > out_len ? out_len : capacity) / channels;
    if (j > r->npending)
        j = r->npending;
    float *dst = (*env)->GetFloatArrayElements(env, out, NULL);
    for (int i = 0; i < j; i++)
        dst[ch + i * channels] = r->pending[i];
    (*env)->ReleaseFloatArrayElements(env, out, dst, 0);
    r->npending -= j;
    memmove(r->pending, r->pending + j, r->npending * sizeof(float));
    return j;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_close(JNIEnv *env, jobject thiz, jint h)
{
    Resampler *r = handle_take(h);
    if (!r)
        return -1;
    resample_close(r->rs);
    free(r->in);
    free(r->pending);
    free(r);
    return 0;
}
