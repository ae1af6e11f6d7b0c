/* Stand-in for the "lame" JNI library of sounds.mp3.MP3Encoder, on Debian's libmp3lame. */
#include <jni.h>
#include <lame/lame.h>
#include "handles.h"

/* Mode 0 (quality: insane, extreme, standard, medium), the fast variant when routine is 0. */
static const int presets[][2] = {{INSANE, INSANE}, {EXTREME_FAST, EXTREME}, {STANDARD_FAST, STANDARD}, {MEDIUM_FAST, MEDIUM}};

/* Arguments in the order the export passes them: mode 0 preset, 1 VBR (quality = VBR_q 0..9),
   2 ABR and 3 CBR at bitrate kbps; routine 0 is the fast VBR routine, 1 the standard one. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_initializeEncoder(JNIEnv *env, jobject thiz, jint rate, jint channels,
                                                                               jint mode, jint quality, jint routine, jint bitrate)
{
    lame_global_flags *gf = lame_init();
    if (!gf)
        return 0;
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_num_channels(gf, channels);
    /* The stream is written by Java, so there is no way back to fill in a VBR header. */
    lame_set_bWriteVbrTag(gf, 0);
    switch (mode) {
        case 0:
            if (quality < 0 || quality > 3)
                quality = 0;
            lame_set_preset(gf, presets[quality][routine ? 1 : 0]);
            break;
        case 1:
            lame_set_VBR(gf, routine ? vbr_rh : vbr_mtrh);
            lame_set_VBR_q(gf, quality);
            break;
        case 2:
            lame_set_VBR(gf, vbr_abr);
            lame_set_VBR_mean_bitrate_kbps(gf, bitrate);
            break;
        default:
            lame_set_VBR(gf, vbr_off);
            lame_set_brate(gf, bitrate);
            break;
    }
    int h = lame_init_params(gf) < 0 ? 0 : handle_put(gf);
    if (!h)
        lame_close(gf);
    return h;
}

/* Encodes frames frames of interleaved floats in -1..1 into out; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encode(JNIEnv *env, jobject thiz, jint handle, jfloatArray pcm,
                                                                    jint frames, jbyteArray out, jint size, jint mono)
{
    lame_global_flags *gf = handle_get(handle);
    if (!gf)
        return -1;
    float *in = (*env)->GetFloatArrayElements(env, pcm, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = mono ? lame_encode_buffer_ieee_float(gf, in, NULL, frames, (unsigned char *) buf, size)
                 : lame_encode_buffer_interleaved_ieee_float(gf, in, frames, (unsigned char *) buf, size);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    (*env)->ReleaseFloatArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}

/* Encodes count 16-bit samples a channel; -1 on error. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encodeShort(JNIEnv *env, jobject thiz, jint handle, jshortArray left,
                                                                         jshortArray right, jint count, jbyteArray out, jint size)
{
    lame_global_flags *gf = handle_get(handle);
    if (!gf)
        return -1;
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = lame_encode_buffer(gf, l, r, count, (unsigned char *) buf, size);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return n < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_flushEncoder(JNIEnv *env, jobject thiz, jint handle, jbyteArray out, jint size)
{
    lame_global_flags *gf = handle_get(handle);
    if (!gf)
        return 0;
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = lame_encode_flush(gf, (unsigned char *) buf, size);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_closeEncoder(JNIEnv *env, jobject thiz, jint handle)
{
    lame_global_flags *gf = handle_take(handle);
    if (gf)
        lame_close(gf);
    return 0;
}
