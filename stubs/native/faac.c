/* Stand-in for libfaac, the "faac" JNI library of sounds.aac.FaacEncoder: AAC-LC in ADTS frames from Debian's libavcodec "aac" encoder. */
#include <jni.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include "handles.h"

typedef struct {
    AVCodecContext *enc;
    AVFrame *frame;
    AVPacket *pkt;
    int bytewidth;
    int filled;
    int flushing;
    int64_t pts;
    int rate_index;
    int channel_config;
} Encoder;

static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static void encoder_free(Encoder *e)
{
    avcodec_free_context(&e->enc);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    free(e);
}

static int max_frame_bytes(Encoder *e)
{
    /* libavcodec never makes a packet larger than 8192 bytes per channel; 7 bytes of ADTS header go in front. */
    return 8192 * e->enc->ch_layout.nb_channels + 7;
}

/* (channels, sample rate, quality 10..500 or bitrate in kbit/s, whether the third value is a quality,
 * bits per input sample). A quality of 100 gives 64 kbit/s per channel. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_init(JNIEnv *env, jobject thiz, jint channels, jint rate,
                                                                    jint value, jboolean isQuality, jint bitDepth)
{
    int index = 0;
    while (index < 13 && rates[index] != rate)
        index++;
    if (index == 13 || channels < 1 || channels == 7 || channels > 8 || bitDepth < 8 || bitDepth > 32)
        return 0;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    Encoder *e = calloc(1, sizeof(Encoder));
    e->rate_index = index;
    e->channel_config = channels == 8 ? 7 : channels;
    e->bytewidth = bitDepth / 8;
    e->enc = avcodec_alloc_context3(codec);
    e->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->enc->sample_rate = rate;
    e->enc->time_base = (AVRational){1, rate};
    av_channel_layout_default(&e->enc->ch_layout, channels);
    if (isQuality)
        e->enc->bit_rate = (int64_t) 640 * channels * (value < 10 ? 10 : value > 500 ? 500 : value);
    else
        e->enc->bit_rate = (int64_t) 1000 * value;
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    int h = 0;
    if (avcodec_open2(e->enc, codec, NULL) == 0) {
        e->frame->nb_samples = e->enc->frame_size;
        e->frame->format = AV_SAMPLE_FMT_FLTP;
        e->frame->sample_rate = rate;
        av_channel_layout_copy(&e->frame->ch_layout, &e->enc->ch_layout);
        if (av_frame_get_buffer(e->frame, 0) == 0)
            h = handle_put(e);
    }
    if (!h)
        encoder_free(e);
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_maxBytesOutput(JNIEnv *env, jobject thiz, jint handle)
{
    Encoder *e = handle_get(handle);
    return e ? max_frame_bytes(e) : 0;
}

/* Output space for one encode call of nSamples samples (all channels), with room for what is still buffered. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_getBufferSize(JNIEnv *env, jobject thiz, jint handle, jint nSamples)
{
    Encoder *e = handle_get(handle);
    if (!e)
        return 0;
    return (nSamples / (e->enc->frame_size * e->enc->ch_layout.nb_channels) + 2) * max_frame_bytes(e);
}

/* Moves every packet the encoder has ready into out at offset, each behind its ADTS header; stops
 * after the first one when single is set. Returns the bytes written. */
static int drain(JNIEnv *env, Encoder *e, jbyteArray out, int offset, int single)
{
    int written = 0;
    while (avcodec_receive_packet(e->enc, e->pkt) == 0) {
        int len = e->pkt->size + 7;
        jbyte header[7] = {
            (jbyte) 0xFF, (jbyte) 0xF1,
            (jbyte) ((1 << 6) | (e->rate_index << 2) | (e->channel_config >> 2)),
            (jbyte) (((e->channel_config & 3) << 6) | (len >> 11)),
            (jbyte) ((len >> 3) & 0xFF),
            (jbyte) (((len & 7) << 5) | 0x1F),
            (jbyte) 0xFC
        };
        (*env)->SetByteArrayRegion(env, out, offset + written, 7, header);
        (*env)->SetByteArrayRegion(env, out, offset + written + 7, e->pkt->size, (jbyte *) e->pkt->data);
        written += len;
        av_packet_unref(e->pkt);
        if (single)
            break;
    }
    return written;
}

static int send_frame(Encoder *e)
{
    e->frame->nb_samples = e->filled;
    e->frame->pts = e->pts;
    e->pts += e->filled;
    e->filled = 0;
    return avcodec_send_frame(e->enc, e->frame);
}

/* in holds little-endian PCM (unsigned 8-bit, or signed 16, 24 or 32-bit); nSamples counts the samples of all channels. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_encode(JNIEnv *env, jobject thiz, jint handle, jbyteArray in,
                                                                      jint nSamples, jbyteArray out)
{
    Encoder *e = handle_get(handle);
    if (!e)
        return 0;
    int channels = e->enc->ch_layout.nb_channels;
    int frames = nSamples / channels;
    int written = 0;
    unsigned char *src = (unsigned char *) (*env)->GetByteArrayElements(env, in, NULL);
    for (int i = 0; i < frames; i++) {
        if (e->filled == 0)
            av_frame_make_writable(e->frame);
        for (int c = 0; c < channels; c++) {
            unsigned char *s = src + ((size_t) i * channels + c) * e->bytewidth;
            float v;
            switch (e->bytewidth) {
                case 1: v = (s[0] - 128) / 128.0f; break;
                case 2: v = (int16_t) (s[0] | s[1] << 8) / 32768.0f; break;
                case 3: v = (int32_t) ((uint32_t) s[0] << 8 | (uint32_t) s[1] << 16 | (uint32_t) s[2] << 24) / 2147483648.0f; break;
                default: v = (int32_t) ((uint32_t) s[0] | (uint32_t) s[1] << 8 | (uint32_t) s[2] << 16 | (uint32_t) s[3] << 24) / 2147483648.0f;
            }
            ((float *) e->frame->data[c])[e->filled] = v;
        }
        if (++e->filled == e->enc->frame_size) {
            send_frame(e);
            written += drain(env, e, out, written, 0);
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
    return written;
}

/* Called until it returns 0: first encodes the last, partly filled frame, then hands out the
 * encoder's delayed packets one per call. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_flush(JNIEnv *env, jobject thiz, jint handle, jbyteArray out, jint size)
{
    Encoder *e = handle_get(handle);
    if (!e)
        return 0;
    if (!e->flushing) {
        e->flushing = 1;
        if (e->filled > 0)
            send_frame(e);
        avcodec_send_frame(e->enc, NULL);
    }
    return drain(env, e, out, 0, 1);
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    Encoder *e = handle_take(handle);
    if (e)
        encoder_free(e);
}
