/* Native side of analysis.FFT (the "fft" library): window functions and the power spectrum, on Debian's fftw3f. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <fftw3.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fftwf_plan plan;
static float *plan_in;
static fftwf_complex *plan_out;
static int plan_len;

/* which is 1-based in the order of FFT.mWindowFunctions; 0 or any other value leaves the buffer as it is. */
JNIEXPORT void JNICALL Java_com_ixvovio_analysis_FFT_WindowFunc(JNIEnv *env, jobject thiz, jint which, jint len, jfloatArray buffer)
{
    if (len < 2 || which < 1 || which > 9 || (*env)->GetArrayLength(env, buffer) < len)
        return;
    float *b = (*env)->GetFloatArrayElements(env, buffer, NULL);
    double m = (len - 1) / 2.0, a = which == 7 ? 2.5 : which == 8 ? 3.5 : 4.5;
    for (int i = 0; i < len; i++) {
        double c = 2 * M_PI * i / (len - 1), w, x = (i - m) / m;
        switch (which) {
            case 1: w = 1 - fabs(x); break;
            case 2: w = 0.54 - 0.46 * cos(c); break;
            case 3: w = 0.5 - 0.5 * cos(c); break;
            case 4: w = 0.42 - 0.5 * cos(c) + 0.08 * cos(2 * c); break;
            case 5: w = 0.35875 - 0.48829 * cos(c) + 0.14128 * cos(2 * c) - 0.01168 * cos(3 * c); break;
            case 6: w = 1 - x * x; break;
            default: w = exp(-0.5 * (a * x) * (a * x)); break;
        }
        b[i] *= (float) w;
    }
    (*env)->ReleaseFloatArrayElements(env, buffer, b, 0);
}

/* out[i] = Re^2 + Im^2 of bin i of the real FFT of in[0..len), for i < len / 2; not normalised. */
JNIEXPORT void JNICALL Java_com_ixvovio_analysis_FFT_PowerSpectrum(JNIEnv *env, jobject thiz, jint len, jfloatArray in, jfloatArray out)
{
    if (len < 2 || (*env)->GetArrayLength(env, in) < len || (*env)->GetArrayLength(env, out) < len / 2)
        return;
    pthread_mutex_lock(&lock);
    if (plan_len != len) {
        if (plan_len) {
            fftwf_destroy_plan(plan);
            fftwf_free(plan_in);
            fftwf_free(plan_out);
        }
        plan_in = fftwf_alloc_real(len);
        plan_out = fftwf_alloc_complex(len / 2 + 1);
        plan = fftwf_plan_dft_r2c_1d(len, plan_in, plan_out, FFTW_ESTIMATE);
        plan_len = len;
    }
    (*env)->GetFloatArrayRegion(env, in, 0, len, plan_in);
    fftwf_execute(plan);
    float *o = (*env)->GetFloatArrayElements(env, out, NULL);
    for (int i = 0; i < len / 2; i++)
        o[i] = plan_out[i][0] * plan_out[i][0] + plan_out[i][1] * plan_out[i][1];
    (*env)->ReleaseFloatArrayElements(env, out, o, 0);
    pthread_mutex_unlock(&lock);
}
