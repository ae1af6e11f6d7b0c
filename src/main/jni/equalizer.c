/* Native side of effects.Equalizer (the "equalizer" library): preamp and one peaking filter per band, per channel. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include "handles.h"

#define MAX_BANDS 10

typedef struct {
    double b0, b1, b2, a1, a2;
} Biquad;

typedef struct {
    int channels, nbands;
    double preamp;
    Biquad band[MAX_BANDS];
    double *state;   /* x1, x2, y1, y2 per channel and band */
} Eq;

/*
 * bands[0] is the preamp and bands[1..n] the band gains in dB; the centre of band i is freq[i + 1], freq[0] and
 * freq[n + 1] being the outer edges, so each band spans the geometric middles towards its neighbours.
 */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_initialaze(JNIEnv *env, jobject thiz, jint channels, jfloat rate,
        jintArray bands, jfloatArray freq, jint nbands)
{
    if (channels < 1 || rate <= 0 || nbands < 0 || nbands > MAX_BANDS || (*env)->GetArrayLength(env, bands) < nbands + 1
            || (*env)->GetArrayLength(env, freq) < nbands + 2)
        return 0;
    Eq *e = calloc(1, sizeof(Eq));
    e->state = calloc((size_t) channels * MAX_BANDS * 4, sizeof(double));
    e->channels = channels;
    jint *g = (*env)->GetIntArrayElements(env, bands, NULL);
    jfloat *f = (*env)->GetFloatArrayElements(env, freq, NULL);
    e->preamp = pow(10, g[0] / 20.0);
    for (int i = 0; i < nbands; i++) {
        double fc = f[i + 1];
        if (g[i + 1] == 0 || fc >= rate / 2 * 0.95)
            continue;
        double octaves = log2(f[i + 2] / f[i]) / 2;
        double a = pow(10, g[i + 1] / 40.0), w = 2 * M_PI * fc / rate;
        double alpha = sin(w) * sinh(M_LN2 / 2 * octaves * w / sin(w));
        double a0 = 1 + alpha / a;
        Biquad *b = &e->band[e->nbands++];
        b->b0 = (1 + alpha * a) / a0;
        b->b1 = -2 * cos(w) / a0;
        b->b2 = (1 - alpha * a) / a0;
        b->a1 = -2 * cos(w) / a0;
        b->a2 = (1 - alpha / a) / a0;
    }
    (*env)->ReleaseFloatArrayElements(env, freq, f, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, bands, g, JNI_ABORT);
    int h = handle_put(e);
    if (!h) {
        free(e->state);
        free(e);
    }
    return h;
}

/* Filters buf[ch + k * channels] < len in place, keeping the channel's filter state for the next block. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_processchannel(JNIEnv *env, jobject thiz, jint h, jfloatArray buf,
        jint len, jint ch)
{
    Eq *e = handle_get(h);
    if (!e || ch < 0 || ch >= e->channels)
        return -1;
    if (len > (*env)->GetArrayLength(env, buf))
        len = (*env)->GetArrayLength(env, buf);
    float *s = (*env)->GetFloatArrayElements(env, buf, NULL);
    for (int k = ch; k < len; k += e->channels) {
        double x = s[k] * e->preamp;
        for (int i = 0; i < e->nbands; i++) {
            Biquad *b = &e->band[i];
            double *st = e->state + ((size_t) ch * MAX_BANDS + i) * 4;
            double y = b->b0 * x + b->b1 * st[0] + b->b2 * st[1] - b->a1 * st[2] - b->a2 * st[3];
            st[1] = st[0];
            st[0] = x;
            st[3] = st[2];
            st[2] = y;
            x = y;
        }
        s[k] = (float) x;
    }
    (*env)->ReleaseFloatArrayElements(env, buf, s, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_close(JNIEnv *env, jobject thiz, jint h)
{
    Eq *e = handle_take(h);
    if (!e)
        return -1;
    free(e->state);
    free(e);
    return 0;
}
