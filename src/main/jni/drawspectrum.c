/* Native side of analysis.Spectrum (the "drawspectrum" library): spectrogram columns (on Debian's fftw3f) and their pixels. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <fftw3.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fftwf_plan plan;
static float *plan_in;
static fftwf_complex *plan_out;
static int plan_len;

/*
 * Magnitudes of the FFT of samples[0..n) x window[0..n), bins 0..n/2-1 spread linearly over height rows (0 Hz at the
 * bottom), stored in column col of mag (width x height, row 0 at the top). Returns the column's largest magnitude.
 */
JNIEXPORT jfloat JNICALL Java_com_ixvovio_analysis_Spectrum_calculatemagnitude(JNIEnv *env, jobject thiz, jint n,
        jfloatArray window, jfloatArray samples, jfloatArray mag, jint col, jint height)
{
    int half = n / 2;
    if (n < 2 || height <= 0 || (*env)->GetArrayLength(env, window) < n || (*env)->GetArrayLength(env, samples) < n)
        return 0;
    int width = (*env)->GetArrayLength(env, mag) / height;
    if (col < 0 || col >= width)
        return 0;
    pthread_mutex_lock(&lock);
    if (plan_len != n) {
        if (plan_len) {
            fftwf_destroy_plan(plan);
            fftwf_free(plan_in);
            fftwf_free(plan_out);
        }
        plan_in = fftwf_alloc_real(n);
        plan_out = fftwf_alloc_complex(half + 1);
        plan = fftwf_plan_dft_r2c_1d(n, plan_in, plan_out, FFTW_ESTIMATE);
        plan_len = n;
    }
    float *w = (*env)->GetFloatArrayElements(env, window, NULL);
    (*env)->GetFloatArrayRegion(env, samples, 0, n, plan_in);
    for (int i = 0; i < n; i++)
        plan_in[i] *= w[i];
    (*env)->ReleaseFloatArrayElements(env, window, w, JNI_ABORT);
    fftwf_execute(plan);
    float *m = (*env)->GetFloatArrayElements(env, mag, NULL);
    float max = 0;
    for (int r = 0; r < height; r++) {
        int lo = (int) ((long) r * half / height), hi = (int) ((long) (r + 1) * half / height);
        if (hi <= lo)
            hi = lo + 1;
        float v = 0;
        for (int b = lo; b < hi && b < half; b++) {
            float a = sqrtf(plan_out[b][0] * plan_out[b][0] + plan_out[b][1] * plan_out[b][1]);
            if (a > v)
                v = a;
        }
        m[(height - 1 - r) * width + col] = v;
        if (v > max)
            max = v;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, mag, m, 0);
    return max;
}

/* Palette from black through blue, magenta, red and yellow to white for v in 0..1, or grey. */
static jint palette(float v, int grey)
{
    if (grey) {
        int g = (int) (v * 255);
        return 0xff000000 | g << 16 | g << 8 | g;
    }
    static const int stops[6][3] = {{0, 0, 0}, {0, 0, 255}, {255, 0, 255}, {255, 0, 0}, {255, 255, 0}, {255, 255, 255}};
    float s = v * 5;
    int i = s >= 5 ? 4 : (int) s;
    float t = s - i;
    int c[3];
    for (int k = 0; k < 3; k++)
        c[k] = (int) (stops[i][k] + (stops[i + 1][k] - stops[i][k]) * t);
    return 0xff000000 | c[0] << 16 | c[1] << 8 | c[2];
}

/* ARGB pixels of the magnitudes in dB below maxMag, from floorDb (darkest) to 0 dB (brightest); empty columns are dark. */
JNIEXPORT void JNICALL Java_com_ixvovio_analysis_Spectrum_renderspectrogram(JNIEnv *env, jobject thiz, jfloat floor_db,
        jfloatArray mag, jfloat max_mag, jint width, jint height, jboolean grey, jintArray pixels, jbyteArray empty)
{
    int size = width * height;
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, mag) < size || (*env)->GetArrayLength(env, pixels) < size
            || (*env)->GetArrayLength(env, empty) < width)
        return;
    float *m = (*env)->GetFloatArrayElements(env, mag, NULL);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyte *e = (*env)->GetByteArrayElements(env, empty, NULL);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            float v = 0;
            if (!e[x] && max_mag > 0 && m[y * width + x] > 0) {
                float db = 20 * log10f(m[y * width + x] / max_mag);
                if (db > 0)
                    db = 0;
                v = floor_db < 0 ? (db < floor_db ? 0 : (db - floor_db) / -floor_db) : 1;
            }
            p[y * width + x] = palette(v, grey);
        }
    (*env)->ReleaseByteArrayElements(env, empty, e, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    (*env)->ReleaseFloatArrayElements(env, mag, m, JNI_ABORT);
}
