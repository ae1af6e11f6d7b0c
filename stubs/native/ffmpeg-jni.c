/* Stand-in for the "ffmpeg-jni" JNI library of sounds.ffmpeg.FfmpegDecoder, on Debian's libavformat, libavcodec and libswresample. */
#include <jni.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include "handles.h"

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int stream;
    int bitdepth;
} Decoder;

static void decoder_free(Decoder *d)
{
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->fmt);
    free(d);
}

/* Opens the best audio stream and fills {sample rate, channels, bit depth, frames}. Integer sources
 * of up to 16 bits decode as 16-bit shorts, all others as 32-bit floats. */
static Decoder *decoder_open(JNIEnv *env, jstring path, jintArray params)
{
    const AVCodec *codec = NULL;
    Decoder *d = calloc(1, sizeof(Decoder));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = avformat_open_input(&d->fmt, p, NULL, NULL) == 0
            && avformat_find_stream_info(d->fmt, NULL) >= 0
            && (d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
            && (d->dec = avcodec_alloc_context3(codec)) != NULL
            && avcodec_parameters_to_context(d->dec, d->fmt->streams[d->stream]->codecpar) >= 0
            && avcodec_open2(d->dec, codec, NULL) == 0
            && d->dec->sample_rate > 0 && d->dec->ch_layout.nb_channels > 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) {
        decoder_free(d);
        return NULL;
    }
    switch (d->dec->sample_fmt) {
        case AV_SAMPLE_FMT_U8: case AV_SAMPLE_FMT_U8P: case AV_SAMPLE_FMT_S16: case AV_SAMPLE_FMT_S16P:
            d->bitdepth = 16;
            break;
        default:
            d->bitdepth = 32;
    }
    AVStream *st = d->fmt->streams[d->stream];
    int64_t frames = 0;
    if (st->duration != AV_NOPTS_VALUE)
        frames = av_rescale_q(st->duration, st->time_base, (AVRational){1, d->dec->sample_rate});
    else if (d->fmt->duration != AV_NOPTS_VALUE)
        frames = av_rescale(d->fmt->duration, d->dec->sample_rate, AV_TIME_BASE);
    jint info[4] = {d->dec->sample_rate, d->dec->ch_layout.nb_channels, d->bitdepth, (jint) frames};
    (*env)->SetIntArrayRegion(env, params, 0, 4, info);
    return d;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_open(JNIEnv *env, jobject thiz, jstring path, jintArray params)
{
    Decoder *d = decoder_open(env, path, params);
    if (!d)
        return 0;
    int h = handle_put(d);
    if (!h)
        decoder_free(d);
    return h;
}

/* Returns 0 on success; keeps no handle. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_readhead(JNIEnv *env, jobject thiz, jstring path, jintArray params)
{
    Decoder *d = decoder_open(env, path, params);
    if (!d)
        return -1;
    decoder_free(d);
    return 0;
}

/* Decodes the whole stream, handing each frame as interleaved little-endian PCM (shorts for 16 bits,
 * floats for 32) to WriteCallback(byte position in the file, data, length in bytes). A non-zero
 * answer stops decoding. Returns 0 on success. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_decode(JNIEnv *env, jobject thiz, jint handle)
{
    Decoder *d = handle_get(handle);
    if (!d)
        return -1;
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "WriteCallback", "(J[BI)I");
    if (!write)
        return -1;
    int channels = d->dec->ch_layout.nb_channels;
    int framebytes = channels * d->bitdepth / 8;
    AVChannelLayout out_layout;
    av_channel_layout_default(&out_layout, channels);
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    uint8_t *buf = NULL;
    jbyteArray arr = NULL;
    int capacity = 0;
    int64_t position = 0;
    int res = 0, eof = 0;
    while (res == 0) {
        int n = 0, r = 0;
        if (!eof) {
            r = avcodec_receive_frame(d->dec, frame);
            if (r == AVERROR(EAGAIN)) {
                if (av_read_frame(d->fmt, pkt) < 0) {
                    avcodec_send_packet(d->dec, NULL);
                } else {
                    if (pkt->stream_index == d->stream) {
                        position = pkt->pos >= 0 ? pkt->pos : avio_tell(d->fmt->pb);
                        avcodec_send_packet(d->dec, pkt);
                    }
                    av_packet_unref(pkt);
                }
                continue;
            }
            if (r == AVERROR_EOF)
                eof = 1;
            else if (r < 0) {
                res = r;
                break;
            }
        }
        if (!eof && !swr) {
            if (frame->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
                av_channel_layout_default(&frame->ch_layout, frame->ch_layout.nb_channels);
            if (swr_alloc_set_opts2(&swr, &out_layout, d->bitdepth == 16 ? AV_SAMPLE_FMT_S16 : AV_SAMPLE_FMT_FLT,
                                    d->dec->sample_rate, &frame->ch_layout, frame->format, frame->sample_rate, 0, NULL) < 0
                    || swr_init(swr) < 0) {
                res = -1;
                break;
            }
        }
        if (!swr)
            break;
        /* At the end, swr_convert with no input drains what resampling still holds. */
        int want = swr_get_out_samples(swr, eof ? 0 : frame->nb_samples);
        if (want * framebytes > capacity) {
            capacity = want * framebytes;
            buf = realloc(buf, capacity);
            if (arr)
                (*env)->DeleteLocalRef(env, arr);
            arr = (*env)->NewByteArray(env, capacity);
        }
        if (want > 0)
            n = swr_convert(swr, &buf, want, eof ? NULL : (const uint8_t **) frame->extended_data, eof ? 0 : frame->nb_samples);
        av_frame_unref(frame);
        if (n > 0) {
            (*env)->SetByteArrayRegion(env, arr, 0, n * framebytes, (jbyte *) buf);
            res = (*env)->CallIntMethod(env, thiz, write, (jlong) position, arr, n * framebytes);
            if ((*env)->ExceptionCheck(env))
                res = -1;
        }
        if (eof)
            break;
    }
    swr_free(&swr);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    free(buf);
    return res;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_close(JNIEnv *env, jobject thiz, jint handle)
{
    Decoder *d = handle_take(handle);
    if (d)
        decoder_free(d);
}
