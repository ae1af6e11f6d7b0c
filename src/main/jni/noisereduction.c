/* Native side of effects.noise.NoiseReduction (the "noisereduction" library): a spectral noise gate on Debian's fftw3f. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>

#define N 2048            /* window */
#define HOP (N / 4)
#define BINS (N / 2 + 1)

static pthread_mutex_t plan_lock = PTHREAD_MUTEX_INITIALIZER;   /* fftw's planner is not thread-safe */

typedef struct {
    double sensitivity, noise_gain, attack, release, smoothing;
    int leave_noise, rate, profiling;
    double noise[BINS];       /* noise power per bin: summed while profiling, then the mean */
    long profile_frames, seen;
    float frame[N], acc[N], gain[BINS];
    int fill;                 /* new samples in the frame's last hop */
    long in_total, out_total, skip;
    float *out;
    int nout, out_cap;
    float window[N], *fft_in;
    fftwf_complex *spec;
    fftwf_plan forward, inverse;
} NR;

static NR *get(jlong h)
{
    return (NR *) (intptr_t) h;
}

static void emit(NR *r, float v)
{
    if (r->skip > 0) {
        r->skip--;
        return;
    }
    if (r->nout == r->out_cap) {
        r->out_cap = r->out_cap * 2 + N;
        r->out = realloc(r->out, r->out_cap * sizeof(float));
    }
    r->out[r->nout++] = v;
    r->out_total++;
}

/* Spectrum of the windowed frame into r->spec. */
static void analyse(NR *r)
{
    for (int i = 0; i < N; i++)
        r->fft_in[i] = r->frame[i] * r->window[i];
    fftwf_execute(r->forward);
}

/* Gates the frame's spectrum (power smoothed over the smoothing width) against the profile, resynthesises it and adds it to the overlap; the finished hop goes out. */
static void reduce(NR *r)
{
    analyse(r);
    double floor = pow(10, -r->noise_gain / 20), factor = pow(10, r->sensitivity / 10);
    double a = exp(-(double) HOP / (r->rate * (r->attack > 0 ? r->attack : 1e-6)));
    double rel = exp(-(double) HOP / (r->rate * (r->release > 0 ? r->release : 1e-6)));
    float power[BINS];
    for (int k = 0; k < BINS; k++)
        power[k] = r->spec[k][0] * r->spec[k][0] + r->spec[k][1] * r->spec[k][1];
    int m = (int) (r->smoothing * N / r->rate);
    for (int k = 0; k < BINS; k++) {
        double sum = 0;
        int n = 0;
        for (int j = k - m; j <= k + m; j++)
            if (j >= 0 && j < BINS)
                sum += power[j], n++;
        double t = sum / n > r->noise[k] * factor ? 1 : floor, c = t > r->gain[k] ? a : rel;
        r->gain[k] = (float) (t + (r->gain[k] - t) * c);
        double g = r->leave_noise ? 1 - r->gain[k] : r->gain[k];
        r->spec[k][0] *= g;
        r->spec[k][1] *= g;
    }
    fftwf_execute(r->inverse);
    for (int i = 0; i < N; i++)
        r->acc[i] += r->fft_in[i] * r->window[i] / (N * 1.5f);
    for (int i = 0; i < HOP; i++)
        emit(r, r->acc[i]);
    memmove(r->acc, r->acc + HOP, (N - HOP) * sizeof(float));
    memset(r->acc + N - HOP, 0, HOP * sizeof(float));
}

/* Adds one sample; each full hop is profiled or reduced. */
static void feed(NR *r, float v)
{
    r->frame[N - HOP + r->fill++] = v;
    r->seen++;
    if (r->fill < HOP)
        return;
    if (!r->profiling)
        reduce(r);
    else if (r->seen >= N) {
        analyse(r);
        for (int k = 0; k < BINS; k++)
            r->noise[k] += r->spec[k][0] * r->spec[k][0] + r->spec[k][1] * r->spec[k][1];
        r->profile_frames++;
    }
    memmove(r->frame, r->frame + HOP, (N - HOP) * sizeof(float));
    r->fill = 0;
}

/* Feeds channel ch of the interleaved block in[0..count). */
static int feed_block(JNIEnv *env, NR *r, jfloatArray in, int count, int ch, int channels)
{
    if (channels < 1)
        channels = 1;
    if (ch < 0 || ch >= channels || count < 0)
        return 0;
    if (count > (*env)->GetArrayLength(env, in))
        count = (*env)->GetArrayLength(env, in);
    float *s = (*env)->GetFloatArrayElements(env, in, NULL);
    for (int i = ch; i + channels - ch <= count; i += channels) {
        feed(r, s[i]);
        if (!r->profiling)
            r->in_total++;
    }
    (*env)->ReleaseFloatArrayElements(env, in, s, JNI_ABORT);
    return 1;
}

static jfloatArray take_output(JNIEnv *env, NR *r)
{
    jfloatArray a = (*env)->NewFloatArray(env, r->nout);
    if (a && r->nout)
        (*env)->SetFloatArrayRegion(env, a, 0, r->nout, r->out);
    r->nout = 0;
    return a;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_initialaze(JNIEnv *env, jobject thiz)
{
    NR *r = calloc(1, sizeof(NR));
    if (!r)
        return 0;
    for (int i = 0; i < N; i++)
        r->window[i] = (float) (0.5 - 0.5 * cos(2 * M_PI * i / N));
    r->fft_in = fftwf_alloc_real(N);
    r->spec = fftwf_alloc_complex(BINS);
    pthread_mutex_lock(&plan_lock);
    r->forward = fftwf_plan_dft_r2c_1d(N, r->fft_in, r->spec, FFTW_ESTIMATE);
    r->inverse = fftwf_plan_dft_c2r_1d(N, r->spec, r->fft_in, FFTW_ESTIMATE);
    pthread_mutex_unlock(&plan_lock);
    r->rate = 44100;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_close(JNIEnv *env, jobject thiz, jlong h)
{
    NR *r = get(h);
    if (!r)
        return;
    pthread_mutex_lock(&plan_lock);
    fftwf_destroy_plan(r->forward);
    fftwf_destroy_plan(r->inverse);
    pthread_mutex_unlock(&plan_lock);
    fftwf_free(r->fft_in);
    fftwf_free(r->spec);
    free(r->out);
    free(r);
}

/* Sensitivity in dB above the noise, noise gain in dB of reduction, attack/release in s, smoothing in Hz. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_setParameters(JNIEnv *env, jobject thiz, jlong h,
        jdouble sensitivity, jdouble noise_gain, jdouble attack, jdouble release, jdouble smoothing, jboolean leave_noise, jint rate)
{
    NR *r = get(h);
    if (!r)
        return;
    r->sensitivity = sensitivity;
    r->noise_gain = noise_gain;
    r->attack = attack;
    r->release = release;
    r->smoothing = smoothing;
    r->leave_noise = leave_noise;
    if (rate > 0)
        r->rate = rate;
}

/* true starts a new noise profile; false switches to reduction with the profile gathered. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_setProfile(JNIEnv *env, jobject thiz, jlong h, jboolean profiling)
{
    NR *r = get(h);
    if (!r)
        return;
    r->profiling = profiling;
    if (profiling) {
        memset(r->noise, 0, sizeof(r->noise));
        r->profile_frames = 0;
    }
}

/* Starts a new pass: empty window and overlap, open gates; the profile stays. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_initProcess(JNIEnv *env, jobject thiz, jlong h)
{
    NR *r = get(h);
    if (!r)
        return;
    memset(r->frame, 0, sizeof(r->frame));
    memset(r->acc, 0, sizeof(r->acc));
    for (int k = 0; k < BINS; k++)
        r->gain[k] = 1;
    r->fill = 0;
    r->seen = r->in_total = r->out_total = 0;
    r->skip = N - HOP;
    r->nout = 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_processProfile(JNIEnv *env, jobject thiz, jlong h,
        jfloatArray in, jint count, jint ch, jint channels)
{
    NR *r = get(h);
    if (r && r->profiling)
        feed_block(env, r, in, count, ch, channels);
}

/* Turns the summed noise spectra into their mean; a profile shorter than a window counts as one zero-padded window. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_finishTrackStatistics(JNIEnv *env, jobject thiz, jlong h)
{
    NR *r = get(h);
    if (!r || !r->profiling)
        return;
    if (r->profile_frames == 0 && r->seen > 0) {
        float frame[N] = {0};
        int n = r->seen < N - HOP + r->fill ? r->seen : N - HOP + r->fill;
        memcpy(frame + N - n, r->frame + N - HOP + r->fill - n, n * sizeof(float));
        memcpy(r->frame, frame, sizeof(frame));
        analyse(r);
        for (int k = 0; k < BINS; k++)
            r->noise[k] = r->spec[k][0] * r->spec[k][0] + r->spec[k][1] * r->spec[k][1];
        r->profile_frames = 1;
    }
    for (int k = 0; k < BINS && r->profile_frames > 0; k++)
        r->noise[k] /= r->profile_frames;
    r->profile_frames = r->profile_frames > 0 ? 1 : 0;
}

/* Returns this channel's reduced samples that are ready; they lag the input by N - HOP samples. */
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_process(JNIEnv *env, jobject thiz, jlong h,
        jfloatArray in, jint count, jint ch, jint channels)
{
    NR *r = get(h);
    if (!r || r->profiling || !feed_block(env, r, in, count, ch, channels))
        return NULL;
    return take_output(env, r);
}

/* Pushes silence through until as many samples came out as went in, and returns the rest. */
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_processFinish(JNIEnv *env, jobject thiz, jlong h)
{
    NR *r = get(h);
    if (!r || r->profiling)
        return NULL;
    while (r->out_total < r->in_total)
        feed(r, 0);
    r->nout -= (int) (r->out_total - r->in_total);
    r->out_total = r->in_total;
    return take_output(env, r);
}
