/* Stand-in for the "mpg123" JNI library of sounds.mp3.MP3Decoder, on Debian's libmpg123. */
#include <jni.h>
#include <stdlib.h>
#include <mpg123.h>
#include "handles.h"

/* Opens path for 16-bit output at the stream's own rate and channel count; fills
   {rate, channels, 16, frames} and returns a handle, or 0. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray format)
{
    mpg123_init();
    mpg123_handle *mh = mpg123_new(NULL, NULL);
    if (!mh)
        return 0;
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    const long *rates;
    size_t count;
    mpg123_rates(&rates, &count);
    mpg123_format_none(mh);
    for (size_t i = 0; i < count; i++)
        mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = mpg123_open(mh, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    long rate;
    int channels, encoding;
    int h = 0;
    if (r == MPG123_OK && mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK) {
        /* Keep this format for the whole stream. */
        mpg123_format_none(mh);
        mpg123_format(mh, rate, channels, encoding);
        mpg123_scan(mh);
        h = handle_put(mh);
    }
    if (!h) {
        mpg123_delete(mh);
        return 0;
    }
    jint f[4] = {(jint) rate, channels, 16, (jint) mpg123_length(mh)};
    (*env)->SetIntArrayRegion(env, format, 0, 4, f);
    return h;
}

/* Fills buffer with up to length bytes of 16-bit little-endian PCM; returns the bytes (0 is
   possible mid-stream), -1 at the end or on an error. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_decode(JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer, jint length)
{
    mpg123_handle *mh = handle_get(handle);
    if (!mh)
        return -1;
    unsigned char *buf = malloc(length);
    size_t done = 0;
    int r = mpg123_read(mh, buf, length, &done);
    if (done > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) done, (jbyte *) buf);
    free(buf);
    if (done > 0)
        return (jint) done;
    return r == MPG123_OK || r == MPG123_NEW_FORMAT ? 0 : -1;
}

/* Length and position are in frames. */
JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_length(JNIEnv *env, jobject thiz, jint handle)
{
    mpg123_handle *mh = handle_get(handle);
    return mh ? mpg123_length(mh) : 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_position(JNIEnv *env, jobject thiz, jint handle)
{
    mpg123_handle *mh = handle_get(handle);
    return mh ? mpg123_tell(mh) : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    mpg123_handle *mh = handle_take(handle);
    if (mh)
        mpg123_delete(mh);
}
