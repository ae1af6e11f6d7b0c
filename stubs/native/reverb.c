/* Stand-in for the "reverb" JNI library of effects.Reverb: libsox's reverb makes the wet signal; tone filters and the dry/wet mix are added here. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <sox.h>
#include "handles.h"

typedef struct {
    sox_effect_t *fx[2];   /* one stereo effect, or one per channel when the sound is mono or has no stereo width */
    int stereo;
    double dry, wet, low_cut, high_cut, low_k, high_k;
    double low_state[2], high_state[2];
    sox_sample_t *ibuf, *obuf;
} Reverb;

static sox_effect_t *make_effect(double rate, int channels, double room, double delay, double reverberance,
                                 double damping, double width)
{
    char args[5][32];
    char *argv[6] = {"-w", args[0], args[1], args[2], args[3], args[4]};
    snprintf(args[0], 32, "%g", reverberance);
    snprintf(args[1], 32, "%g", damping);
    snprintf(args[2], 32, "%g", room);
    snprintf(args[3], 32, "%g", width);
    snprintf(args[4], 32, "%g", delay);
    sox_effect_t *e = sox_create_effect(sox_find_effect("reverb"));
    if (!e)
        return NULL;
    e->in_signal.rate = e->out_signal.rate = rate;
    e->in_signal.channels = e->out_signal.channels = channels;
    e->in_signal.precision = e->out_signal.precision = 32;
    if (sox_effect_options(e, 6, argv) != SOX_SUCCESS || e->handler.start(e) != SOX_SUCCESS) {
        sox_delete_effect(e);
        return NULL;
    }
    return e;
}

static double clamp(double v, double lo, double hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

/*
 * Room size, reverberance, HF damping and stereo width in %, pre-delay in ms, tone low/high in % (100 leaves the wet
 * signal's lows/highs whole), wet and dry gains in dB. blockSize bounds the frames of one process call.
 */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_initialaze(JNIEnv *env, jobject thiz, jdouble rate, jdouble room,
        jdouble delay, jdouble reverberance, jdouble damping, jdouble tone_low, jdouble tone_high, jdouble wet_db,
        jdouble dry_db, jdouble width, jboolean wet_only, jboolean stereo, jint block)
{
    if (rate <= 0)
        return 0;
    Reverb *r = calloc(1, sizeof(Reverb));
    room = clamp(room, 0, 100), delay = clamp(delay, 0, 500), reverberance = clamp(reverberance, 0, 100);
    damping = clamp(damping, 0, 100), width = stereo ? clamp(width, 0, 100) : 0;
    r->stereo = stereo && width > 0;
    for (int i = 0; i < (stereo && !r->stereo ? 2 : 1); i++)
        r->fx[i] = make_effect(rate, r->stereo ? 2 : 1, room, delay, reverberance, damping, width);
    if (!r->fx[0] || (stereo && !r->stereo && !r->fx[1])) {
        for (int i = 0; i < 2; i++)
            if (r->fx[i])
                sox_delete_effect(r->fx[i]);
        free(r);
        return 0;
    }
    r->dry = wet_only ? 0 : pow(10, dry_db / 20);
    r->wet = pow(10, wet_db / 20);
    r->low_cut = 1 - clamp(tone_low, 0, 100) / 100;
    r->high_cut = 1 - clamp(tone_high, 0, 100) / 100;
    r->low_k = 1 - exp(-2 * M_PI * 250 / rate);    /* low shelf below about 250 Hz */
    r->high_k = 1 - exp(-2 * M_PI * 4000 / rate);  /* high shelf above about 4 kHz */
    r->ibuf = malloc(sizeof(sox_sample_t) * 2 * 1024);
    r->obuf = malloc(sizeof(sox_sample_t) * 2 * 1024);
    int h = handle_put(r);
    if (!h) {
        for (int i = 0; i < 2; i++)
            if (r->fx[i])
                sox_delete_effect(r->fx[i]);
        free(r->ibuf);
        free(r->obuf);
        free(r);
    }
    return h;
}

/* Runs n frames of buf (channels interleaved) through effect e, 1024 frames at a time, and mixes dry and toned wet in place. */
static void run(Reverb *r, sox_effect_t *e, float **buf, int channels, int n)
{
    for (int done = 0; done < n;) {
        int len = n - done > 1024 ? 1024 : n - done;
        for (int i = 0; i < len; i++)
            for (int c = 0; c < channels; c++)
                r->ibuf[i * channels + c] = (sox_sample_t) (clamp(buf[c][done + i] * 0.25, -1, 1) * SOX_SAMPLE_MAX);
        size_t isamp = (size_t) len * channels, osamp = isamp;
        e->handler.flow(e, r->ibuf, r->obuf, &isamp, &osamp);
        for (int i = 0; i < len; i++)
            for (int c = 0; c < channels; c++) {
                int k = e == r->fx[1] ? 1 : c;
                double wet = 4.0 * r->obuf[i * channels + c] / SOX_SAMPLE_MAX;
                r->low_state[k] += r->low_k * (wet - r->low_state[k]);
                r->high_state[k] += r->high_k * (wet - r->high_state[k]);
                wet -= r->low_cut * r->low_state[k] + r->high_cut * (wet - r->high_state[k]);
                buf[c][done + i] = (float) (r->dry * buf[c][done + i] + r->wet * wet);
            }
        done += len;
    }
}

/* left and right (null when mono) hold frames samples each and are replaced by the reverberated sound. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_process(JNIEnv *env, jobject thiz, jint h, jfloatArray left,
        jfloatArray right, jint frames)
{
    Reverb *r = handle_get(h);
    if (!r || !left || frames < 0 || frames > (*env)->GetArrayLength(env, left)
            || (right && frames > (*env)->GetArrayLength(env, right)))
        return -1;
    float *buf[2] = {(*env)->GetFloatArrayElements(env, left, NULL), NULL};
    if (right)
        buf[1] = (*env)->GetFloatArrayElements(env, right, NULL);
    if (r->stereo && buf[1])
        run(r, r->fx[0], buf, 2, frames);
    else {
        run(r, r->fx[0], buf, 1, frames);
        if (buf[1] && r->fx[1])
            run(r, r->fx[1], buf + 1, 1, frames);
    }
    if (buf[1])
        (*env)->ReleaseFloatArrayElements(env, right, buf[1], 0);
    (*env)->ReleaseFloatArrayElements(env, left, buf[0], 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_close(JNIEnv *env, jobject thiz, jint h)
{
    Reverb *r = handle_take(h);
    if (!r)
        return -1;
    for (int i = 0; i < 2; i++)
        if (r->fx[i])
            sox_delete_effect(r->fx[i]);
    free(r->ibuf);
    free(r->obuf);
    free(r);
    return 0;
}
