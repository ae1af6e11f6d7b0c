/* Stand-in for the "FLAC" JNI library of sounds.flac.FlacDecoder and sounds.flac.FlacEncoder, on Debian's libFLAC. */
#include <jni.h>
#include <stdlib.h>
#include <FLAC/metadata.h>
#include <FLAC/stream_decoder.h>
#include <FLAC/stream_encoder.h>
#include "handles.h"

/* ---- FlacDecoder ---- */

typedef struct {
    JNIEnv *env;
    jobject thiz;
    jmethodID writeCallback;
    jmethodID metaDataCallback;
    jintArray samples;
    jint *buf;
    unsigned capacity;
    jint framesDone;
    int shift;
} Decode;

/* WavWriter takes whole bytes, so a depth such as 20 bits is reported and delivered as 24. */
static unsigned whole_bytes(unsigned bits)
{
    return (bits + 7) & ~7u;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacDecoder_readhead(JNIEnv *env, jobject thiz, jstring path, jintArray info)
{
    FLAC__StreamMetadata si;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FLAC__bool ok = FLAC__metadata_get_streaminfo(p, &si);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok)
        return JNI_FALSE;
    jint f[4] = {si.data.stream_info.sample_rate, si.data.stream_info.channels,
                 whole_bytes(si.data.stream_info.bits_per_sample), (jint) si.data.stream_info.total_samples};
    (*env)->SetIntArrayRegion(env, info, 0, 4, f);
    return JNI_TRUE;
}

static void metadata_cb(const FLAC__StreamDecoder *dec, const FLAC__StreamMetadata *m, void *data)
{
    Decode *d = data;
    JNIEnv *env = d->env;
    if (m->type != FLAC__METADATA_TYPE_STREAMINFO || (*env)->ExceptionCheck(env))
        return;
    unsigned bits = m->data.stream_info.bits_per_sample;
    d->shift = whole_bytes(bits) - bits;
    jint f[4] = {m->data.stream_info.sample_rate, m->data.stream_info.channels,
                 whole_bytes(bits), (jint) m->data.stream_info.total_samples};
    jintArray a = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, a, 0, 4, f);
    (*env)->CallVoidMethod(env, d->thiz, d->metaDataCallback, a);
    (*env)->DeleteLocalRef(env, a);
}

/* Hands each block to Java as interleaved ints with the running count of frames delivered before it. */
static FLAC__StreamDecoderWriteStatus write_cb(const FLAC__StreamDecoder *dec, const FLAC__Frame *frame,
                                               const FLAC__int32 *const buffer[], void *data)
{
    Decode *d = data;
    JNIEnv *env = d->env;
    if ((*env)->ExceptionCheck(env))
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    unsigned blocksize = frame->header.blocksize, channels = frame->header.channels;
    unsigned count = blocksize * channels;
    if (count > d->capacity) {
        if (d->samples)
            (*env)->DeleteLocalRef(env, d->samples);
        d->samples = (*env)->NewIntArray(env, count);
        d->buf = realloc(d->buf, count * sizeof(jint));
        d->capacity = count;
        if (!d->samples || !d->buf)
            return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }
    for (unsigned i = 0; i < blocksize; i++)
        for (unsigned c = 0; c < channels; c++)
            d->buf[i * channels + c] = (jint) ((uint32_t) buffer[c][i] << d->shift);
    (*env)->SetIntArrayRegion(env, d->samples, 0, count, d->buf);
    jint r = (*env)->CallIntMethod(env, d->thiz, d->writeCallback, d->framesDone, d->samples, (jint) count);
    if ((*env)->ExceptionCheck(env) || r != FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE)
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    d->framesDone += blocksize;
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void error_cb(const FLAC__StreamDecoder *dec, FLAC__StreamDecoderErrorStatus status, void *data)
{
}

/* Decodes the whole file through the Java callbacks; 0 on success. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacDecoder_decode(JNIEnv *env, jobject thiz, jstring path)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Decode d = {.env = env, .thiz = thiz,
                .writeCallback = (*env)->GetMethodID(env, cls, "WriteCallback", "(I[II)I"),
                .metaDataCallback = (*env)->GetMethodID(env, cls, "MetaDataCallback", "([I)V")};
    if (!d.writeCallback || !d.metaDataCallback)
        return -1;
    FLAC__StreamDecoder *dec = FLAC__stream_decoder_new();
    if (!dec)
        return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = FLAC__stream_decoder_init_file(dec, p, write_cb, metadata_cb, error_cb, &d) == FLAC__STREAM_DECODER_INIT_STATUS_OK
             && FLAC__stream_decoder_process_until_end_of_stream(dec)
             && FLAC__stream_decoder_get_state(dec) == FLAC__STREAM_DECODER_END_OF_STREAM;
    (*env)->ReleaseStringUTFChars(env, path, p);
    FLAC__stream_decoder_finish(dec);
    FLAC__stream_decoder_delete(dec);
    free(d.buf);
    return ok ? 0 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacDecoder_readmetadata(JNIEnv *env, jobject thiz, jstring path)
{
    return JNI_FALSE;
}

/* ---- FlacEncoder ---- */

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_initialize(JNIEnv *env, jobject thiz, jstring path,
                                                                          jint channels, jint rate, jint bits, jint level)
{
    FLAC__StreamEncoder *enc = FLAC__stream_encoder_new();
    if (!enc)
        return 0;
    FLAC__stream_encoder_set_channels(enc, channels);
    FLAC__stream_encoder_set_bits_per_sample(enc, bits);
    FLAC__stream_encoder_set_sample_rate(enc, rate);
    FLAC__stream_encoder_set_compression_level(enc, level);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = FLAC__stream_encoder_init_file(enc, p, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK;
    (*env)->ReleaseStringUTFChars(env, path, p);
    int h = ok ? handle_put(enc) : 0;
    if (!h)
        FLAC__stream_encoder_delete(enc);
    return h;
}

/* Encodes length bytes of little-endian PCM of bytewidth bytes a sample (8-bit unsigned). */
JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_process(JNIEnv *env, jobject thiz, jint handle, jbyteArray block,
                                                                           jint length, jint bytewidth, jint channels)
{
    FLAC__StreamEncoder *enc = handle_get(handle);
    if (!enc || bytewidth < 1 || bytewidth > 4 || channels < 1)
        return JNI_FALSE;
    int samples = length / bytewidth;
    unsigned char *raw = malloc(length);
    FLAC__int32 *buf = malloc(samples * sizeof(FLAC__int32));
    (*env)->GetByteArrayRegion(env, block, 0, length, (jbyte *) raw);
    for (int i = 0; i < samples; i++) {
        const unsigned char *b = raw + i * bytewidth;
        switch (bytewidth) {
            case 1: buf[i] = b[0] - 128; break;
            case 2: buf[i] = (int16_t) (b[0] | b[1] << 8); break;
            case 3: buf[i] = (int32_t) ((uint32_t) b[0] << 8 | (uint32_t) b[1] << 16 | (uint32_t) b[2] << 24) >> 8; break;
            default: buf[i] = (int32_t) (b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24); break;
        }
    }
    FLAC__bool ok = FLAC__stream_encoder_process_interleaved(enc, buf, samples / channels);
    free(raw);
    free(buf);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_finish(JNIEnv *env, jobject thiz, jint handle)
{
    FLAC__StreamEncoder *enc = handle_get(handle);
    return enc && FLAC__stream_encoder_finish(enc) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_delete(JNIEnv *env, jobject thiz, jint handle)
{
    FLAC__StreamEncoder *enc = handle_take(handle);
    if (enc)
        FLAC__stream_encoder_delete(enc);
    return 0;
}
