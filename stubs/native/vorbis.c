/* Stand-in for the "vorbis" JNI library of sounds.ogg.VorbisEncoder and sounds.ogg.VorbisDecoder, on Debian's libvorbis, libvorbisenc and libvorbisfile. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>
#include <vorbis/vorbisfile.h>
#include "handles.h"

/* ---- VorbisEncoder ---- */

typedef struct {
    FILE *out;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} Encoder;

static void write_pages(Encoder *e, int flush)
{
    ogg_page og;
    while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og)) {
        fwrite(og.header, 1, og.header_len, e->out);
        fwrite(og.body, 1, og.body_len, e->out);
    }
}

/* Runs the analysis on what was handed to vorbis_analysis_wrote and writes the full pages. */
static void drain(Encoder *e)
{
    ogg_packet op;
    while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
        vorbis_analysis(&e->vb, NULL);
        vorbis_bitrate_addblock(&e->vb);
        while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
            ogg_stream_packetin(&e->os, &op);
            write_pages(e, 0);
        }
    }
}

/* Opens path for an Ogg Vorbis stream at quality 0..10 and writes its three header packets. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_init(JNIEnv *env, jobject thiz, jstring path,
                                                                     jint channels, jint rate, jint quality)
{
    Encoder *e = calloc(1, sizeof(Encoder));
    vorbis_info_init(&e->vi);
    if (vorbis_encode_init_vbr(&e->vi, channels, rate, quality / 10.f)) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    e->out = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    int h = e->out ? handle_put(e) : 0;
    if (!h) {
        if (e->out)
            fclose(e->out);
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    vorbis_comment_init(&e->vc);
    vorbis_analysis_init(&e->vd, &e->vi);
    vorbis_block_init(&e->vd, &e->vb);
    ogg_stream_init(&e->os, rand());
    ogg_packet header, comment, code;
    vorbis_analysis_headerout(&e->vd, &e->vc, &header, &comment, &code);
    ogg_stream_packetin(&e->os, &header);
    ogg_stream_packetin(&e->os, &comment);
    ogg_stream_packetin(&e->os, &code);
    write_pages(e, 1);
    return h;
}

/* Encodes frames frames of interleaved floats in -1..1. */
JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_encode(JNIEnv *env, jobject thiz, jint handle, jfloatArray buffer, jint frames)
{
    Encoder *e = handle_get(handle);
    if (!e || frames <= 0)
        return;
    int channels = e->vi.channels;
    float *in = (*env)->GetFloatArrayElements(env, buffer, NULL);
    float **out = vorbis_analysis_buffer(&e->vd, frames);
    for (int i = 0; i < frames; i++)
        for (int c = 0; c < channels; c++)
            out[c][i] = in[i * channels + c];
    (*env)->ReleaseFloatArrayElements(env, buffer, in, JNI_ABORT);
    vorbis_analysis_wrote(&e->vd, frames);
    drain(e);
}

/* Ends the stream, writes the last pages and frees the encoder. */
JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    Encoder *e = handle_take(handle);
    if (!e)
        return;
    vorbis_analysis_wrote(&e->vd, 0);
    drain(e);
    write_pages(e, 1);
    fclose(e->out);
    ogg_stream_clear(&e->os);
    vorbis_block_clear(&e->vb);
    vorbis_dsp_clear(&e->vd);
    vorbis_comment_clear(&e->vc);
    vorbis_info_clear(&e->vi);
    free(e);
}

/* ---- VorbisDecoder ---- */

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray format)
{
    OggVorbis_File *vf = malloc(sizeof(OggVorbis_File));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = ov_fopen(p, vf);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r) {
        free(vf);
        return 0;
    }
    int h = handle_put(vf);
    if (!h) {
        ov_clear(vf);
        free(vf);
        return 0;
    }
    vorbis_info *vi = ov_info(vf, -1);
    jint f[4] = {(jint) vi->rate, vi->channels, 16, (jint) ov_pcm_total(vf, -1)};
    (*env)->SetIntArrayRegion(env, format, 0, 4, f);
    return h;
}

/* Fills buffer with up to length bytes of 16-bit little-endian PCM; returns the bytes, 0 at the end
   or a negative libvorbisfile error. Holes in the stream are skipped. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_decode(JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer, jint length)
{
    OggVorbis_File *vf = handle_get(handle);
    if (!vf)
        return -1;
    char *buf = malloc(length);
    int done = 0, bitstream;
    long n = 0;
    while (done < length) {
        n = ov_read(vf, buf + done, length - done, 0, 2, 1, &bitstream);
        if (n == OV_HOLE)
            continue;
        if (n <= 0)
            break;
        done += n;
    }
    if (done > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, done, (jbyte *) buf);
    free(buf);
    return done > 0 ? done : (jint) n;
}

/* Position in the compressed file, in bytes. */
JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_position(JNIEnv *env, jobject thiz, jint handle)
{
    OggVorbis_File *vf = handle_get(handle);
    return vf ? ov_raw_tell(vf) : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    OggVorbis_File *vf = handle_take(handle);
    if (vf) {
        ov_clear(vf);
        free(vf);
    }
}
