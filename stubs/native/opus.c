/* Stand-in for the "opus" JNI library of sounds.opus.OpusDecoder, on Debian's libopusfile. */
#include <jni.h>
#include <stdlib.h>
#include <opusfile.h>
#include "handles.h"

/* Fills {48000, channels, 16, frames} and returns a handle, or 0. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray format)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    OggOpusFile *of = op_open_file(p, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!of)
        return 0;
    int h = handle_put(of);
    if (!h) {
        op_free(of);
        return 0;
    }
    jint f[4] = {48000, op_channel_count(of, -1), 16, (jint) op_pcm_total(of, -1)};
    (*env)->SetIntArrayRegion(env, format, 0, 4, f);
    return h;
}

/* Fills buffer with up to length bytes of 16-bit little-endian PCM; returns the bytes, 0 at the end
   or a negative libopusfile error. Holes in the stream are skipped. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_decode(JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer, jint length)
{
    OggOpusFile *of = handle_get(handle);
    if (!of)
        return -1;
    int channels = op_channel_count(of, -1);
    int total = length / 2 / channels * channels;
    opus_int16 *buf = malloc(total * sizeof(opus_int16));
    int done = 0, n = 0;
    while (done < total) {
        n = op_read(of, buf + done, total - done, NULL);
        if (n == OP_HOLE)
            continue;
        if (n <= 0)
            break;
        done += n * channels;
    }
    if (done > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, done * 2, (jbyte *) buf);
    free(buf);
    return done > 0 ? done * 2 : n;
}

/* Position in frames at 48 kHz. */
JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_position(JNIEnv *env, jobject thiz, jint handle)
{
    OggOpusFile *of = handle_get(handle);
    return of ? op_pcm_tell(of) : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    OggOpusFile *of = handle_take(handle);
    if (of)
        op_free(of);
}
