/* Native side of ui.NativeDrawCalculation (the "calculation" library): draws the editor's waveform columns into its bitmaps. */
#include <jni.h>
#include <math.h>

/* Copies the w x h pixels at column x of the bitmap into px (put == 0) or back from it (put != 0). */
static void bitmap_pixels(JNIEnv *env, jobject bmp, jintArray px, int x, int w, int h, int put)
{
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, put ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, px, 0, w, x, 0, w, h);
}

/* Row of a 16-bit value: the middle is zero, full scale reaches the edges; logscale uses the -192..0 dB meter with exponent 8. */
static int row_of(int v, int h, float gain, int logscale)
{
    float f = v / 32768.0f;
    if (logscale && f != 0) {
        float db = 20 * log10f(fabsf(f));
        float m = db < -192 ? 0 : powf((db + 192) / 192, 8);
        f = f < 0 ? -m : m;
    }
    int y = (int) (h / 2.0f - f * gain * h / 2.0f);
    return y < 0 ? 0 : y >= h ? h - 1 : y;
}

/* Draws one vertical line per column over the frames that fall into it; the trace is joined to the previous column. */
static void render(JNIEnv *env, jobject bmp, jshortArray amin, jshortArray amax, int nch, int nframes, int offset,
                   int w, int h, int ch, float gain, int logscale, int color)
{
    if (w <= 0 || h <= 0 || nframes <= 0 || ch < 0)
        return;
    if (nch < 1)
        nch = 1;
    jsize len = (*env)->GetArrayLength(env, amin);
    if ((*env)->GetArrayLength(env, amax) < len)
        len = (*env)->GetArrayLength(env, amax);
    jintArray px = (*env)->NewIntArray(env, w * h);
    if (!px)
        return;
    bitmap_pixels(env, bmp, px, 0, w, h, 0);
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    jshort *lo = (*env)->GetShortArrayElements(env, amin, NULL);
    jshort *hi = amax == amin ? lo : (*env)->GetShortArrayElements(env, amax, NULL);
    int prev_top = -1, prev_bot = -1;
    for (int x = 0; x < w; x++) {
        long f0 = offset + (long) x * nframes / w, f1 = offset + (long) (x + 1) * nframes / w;
        if (f1 <= f0)
            f1 = f0 + 1;
        int vmin = 32767, vmax = -32768;
        for (long f = f0; f < f1 && f * nch + ch < len; f++) {
            if (lo[f * nch + ch] < vmin) vmin = lo[f * nch + ch];
            if (hi[f * nch + ch] > vmax) vmax = hi[f * nch + ch];
        }
        if (vmin > vmax)
            continue;
        int top = row_of(vmax, h, gain, logscale), bot = row_of(vmin, h, gain, logscale);
        int t = top, b = bot;
        if (prev_top >= 0) {
            if (t > prev_bot) t = prev_bot;
            if (b < prev_top) b = prev_top;
        }
        for (int y = t; y <= b; y++)
            p[y * w + x] = color;
        prev_top = top;
        prev_bot = bot;
    }
    if (hi != lo)
        (*env)->ReleaseShortArrayElements(env, amax, hi, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, amin, lo, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    bitmap_pixels(env, bmp, px, 0, w, h, 1);
    (*env)->DeleteLocalRef(env, px);
}

JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_renderWave(JNIEnv *env, jclass cls, jobject bmp,
        jshortArray samples, jint nch, jint nframes, jint offset, jint w, jint h, jint ch, jfloat gain, jboolean logscale, jint color)
{
    render(env, bmp, samples, samples, nch, nframes, offset, w, h, ch, gain, logscale, color);
}

JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_renderWaveMinMax(JNIEnv *env, jclass cls, jobject bmp,
        jshortArray mins, jshortArray maxs, jint nch, jint nframes, jint offset, jint w, jint h, jint ch, jfloat gain, jboolean logscale, jint color)
{
    render(env, bmp, mins, maxs, nch, nframes, offset, w, h, ch, gain, logscale, color);
}

/* Same colour once reduced to RGB 565, as the editor's bitmaps store it. */
static int same_color(jint a, jint b)
{
    return ((a >> 19) & 0x1f) == ((b >> 19) & 0x1f) && ((a >> 10) & 0x3f) == ((b >> 10) & 0x3f) && ((a >> 3) & 0x1f) == ((b >> 3) & 0x1f);
}

/* Joins the trace across the seam between column col and col + 1 with a vertical line in column col. */
JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_connectInBitmap(JNIEnv *env, jclass cls, jobject bmp, jint col, jint color)
{
    jclass c = (*env)->GetObjectClass(env, bmp);
    int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    if (col < 0 || col + 1 >= w || h <= 0)
        return;
    jintArray px = (*env)->NewIntArray(env, 2 * h);
    if (!px)
        return;
    bitmap_pixels(env, bmp, px, col, 2, h, 0);
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    int top[2] = {-1, -1}, bot[2] = {-1, -1};
    for (int y = 0; y < h; y++)
        for (int i = 0; i < 2; i++)
            if (same_color(p[y * 2 + i], color)) {
                if (top[i] < 0) top[i] = y;
                bot[i] = y;
            }
    int from = -1, to = -1;
    if (top[0] >= 0 && top[1] >= 0) {
        if (bot[0] < top[1]) from = bot[0], to = top[1];
        else if (bot[1] < top[0]) from = bot[1], to = top[0];
    }
    for (int y = from; from >= 0 && y <= to; y++)
        p[y * 2] = color;
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    if (from >= 0)
        bitmap_pixels(env, bmp, px, col, 2, h, 1);
    (*env)->DeleteLocalRef(env, px);
}
