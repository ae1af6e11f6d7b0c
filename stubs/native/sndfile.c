/* Stand-in for the "sndfile" JNI library of sounds.snd.SndfDecoder, on Debian's libsndfile. */
#include <jni.h>
#include <stdlib.h>
#include <sndfile.h>
#include "handles.h"

typedef struct {
    SNDFILE *sf;
    int bitdepth;
    int channels;
} Sndf;

/* 16-bit files are read as shorts, every other depth as floats (compressed subtypes count as 16). */
static int bitdepth_of(int format)
{
    switch (format & SF_FORMAT_SUBMASK) {
        case SF_FORMAT_PCM_S8: case SF_FORMAT_PCM_U8: return 8;
        case SF_FORMAT_PCM_24: return 24;
        case SF_FORMAT_PCM_32: case SF_FORMAT_FLOAT: case SF_FORMAT_DOUBLE: return 32;
        default: return 16;
    }
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray format)
{
    SF_INFO info = {0};
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    SNDFILE *sf = sf_open(p, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!sf)
        return 0;
    Sndf *s = malloc(sizeof(Sndf));
    s->sf = sf;
    s->bitdepth = bitdepth_of(info.format);
    s->channels = info.channels;
    int h = handle_put(s);
    if (!h) {
        sf_close(sf);
        free(s);
        return 0;
    }
    jint f[4] = {info.samplerate, info.channels, s->bitdepth, (jint) info.frames};
    (*env)->SetIntArrayRegion(env, format, 0, 4, f);
    return h;
}

/* Reads up to length values (whole frames only) into buffer as little-endian shorts (16 bits)
   or floats (other depths); returns the values read, 0 at the end. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_decode(JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer, jint length)
{
    Sndf *s = handle_get(handle);
    if (!s || length <= 0)
        return 0;
    length -= length % s->channels;
    int size = s->bitdepth == 16 ? sizeof(short) : sizeof(float);
    void *buf = malloc((size_t) length * size);
    sf_count_t n = s->bitdepth == 16 ? sf_read_short(s->sf, buf, length) : sf_read_float(s->sf, buf, length);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) (n * size), buf);
    free(buf);
    return n > 0 ? (jint) n : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_position(JNIEnv *env, jobject thiz, jint handle)
{
    Sndf *s = handle_get(handle);
    return s ? (jint) sf_seek(s->sf, 0, SEEK_CUR) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_seek(JNIEnv *env, jobject thiz, jint handle, jint frame)
{
    Sndf *s = handle_get(handle);
    return s ? (jint) sf_seek(s->sf, frame, SEEK_SET) : -1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    Sndf *s = handle_take(handle);
    if (s) {
        sf_close(s->sf);
        free(s);
    }
    return 0;
}
