/* Stand-in for the "player" JNI library of player.NativePlayer and the device's sound output: decodes with Debian's libavformat/libavcodec and plays in real time to a silent output, as there is no sound device here. */
#include <jni.h>
#include <pthread.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>

/* One file at a time: each OpenFile closes the previous one and hands out a new handle; every call
 * with another handle (0 included) does nothing and answers 0 or false. */
static struct {
    jlong handle;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int stream;
    int rate;
    jlong duration;       /* ms */
    int64_t position;     /* frames played */
    int64_t decoded;      /* frames decoded, played when the clock reaches them */
    int64_t seek;         /* ms to seek to before playing on, or -1 */
    int playing, paused, quit;
    struct timespec start;    /* clock time at which start_position was played */
    int64_t start_position;
    pthread_t thread;
    int has_thread;
    jobject player;
    jmethodID callback;
} p = {.seek = -1};

static jlong last_handle;
static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&wake, &attr);
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void restart_clock(void)
{
    clock_gettime(CLOCK_MONOTONIC, &p.start);
    p.start_position = p.position;
}

/* Frames of the next decoded audio frame, or -1 at the end of the stream. */
static int next_frame(AVPacket *pkt, AVFrame *frame)
{
    for (;;) {
        int r = avcodec_receive_frame(p.dec, frame);
        if (r >= 0) {
            int n = frame->nb_samples;
            av_frame_unref(frame);
            return n;
        }
        if (r != AVERROR(EAGAIN))
            return -1;
        if (av_read_frame(p.fmt, pkt) < 0) {
            avcodec_send_packet(p.dec, NULL);
            continue;
        }
        if (pkt->stream_index == p.stream)
            avcodec_send_packet(p.dec, pkt);
        av_packet_unref(pkt);
    }
}

/* Decodes ahead by one frame and lets the clock play it; the samples go nowhere. At the end it
 * rewinds to the start and calls callBack(2) once. */
static void *play(void *arg)
{
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int completed = 0;
    pthread_mutex_lock(&lock);
    restart_clock();
    while (!p.quit) {
        if (p.seek >= 0) {
            int64_t start = p.fmt->start_time != AV_NOPTS_VALUE ? p.fmt->start_time : 0;
            av_seek_frame(p.fmt, -1, start + p.seek * (AV_TIME_BASE / 1000), AVSEEK_FLAG_BACKWARD);
            avcodec_flush_buffers(p.dec);
            p.seek = -1;
            restart_clock();
            continue;
        }
        if (p.paused) {
            pthread_cond_wait(&wake, &lock);
            restart_clock();
            continue;
        }
        if (p.decoded <= p.position) {
            pthread_mutex_unlock(&lock);
            int n = next_frame(pkt, frame);
            pthread_mutex_lock(&lock);
            if (n < 0) {
                completed = !p.quit && p.seek < 0;
                if (completed)
                    break;
                continue;
            }
            if (p.seek < 0)
                p.decoded = p.position + n;
            continue;
        }
        int64_t ns = (p.decoded - p.start_position) * 1000000000 / p.rate;
        struct timespec due = {p.start.tv_sec + (p.start.tv_nsec + ns) / 1000000000, (p.start.tv_nsec + ns) % 1000000000};
        if (pthread_cond_timedwait(&wake, &lock, &due) != 0)
            p.position = p.decoded;
    }
    jobject player = p.player;
    jmethodID callback = p.callback;
    if (completed) {
        p.playing = p.paused = 0;
        p.position = p.decoded = 0;
        p.seek = 0;
    }
    pthread_mutex_unlock(&lock);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    if (completed) {
        JNIEnv *env;
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
        (*env)->CallVoidMethod(env, player, callback, 2);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*vm)->DetachCurrentThread(vm);
    }
    return NULL;
}

/* Ends the playing thread; called with the lock held, which is let go while waiting for it. The
 * thread itself gets here when its completion callback opens the next file at once. */
static void end_thread(void)
{
    if (!p.has_thread)
        return;
    pthread_t thread = p.thread;
    p.has_thread = 0;
    p.quit = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    if (pthread_equal(thread, pthread_self()))
        pthread_detach(thread);
    else
        pthread_join(thread, NULL);
    pthread_mutex_lock(&lock);
    p.quit = 0;
}

static void stop(void)
{
    end_thread();
    p.playing = p.paused = 0;
    p.position = p.decoded = 0;
    p.seek = 0;
}

static int current(jlong handle)
{
    return handle != 0 && handle == p.handle;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_player_NativePlayer_OpenFile(JNIEnv *env, jobject thiz, jstring filename)
{
    const AVCodec *codec = NULL;
    pthread_mutex_lock(&lock);
    stop();
    p.handle = 0;
    avcodec_free_context(&p.dec);
    avformat_close_input(&p.fmt);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int ok = avformat_open_input(&p.fmt, path, NULL, NULL) == 0
            && avformat_find_stream_info(p.fmt, NULL) >= 0
            && (p.stream = av_find_best_stream(p.fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
            && (p.dec = avcodec_alloc_context3(codec)) != NULL
            && avcodec_parameters_to_context(p.dec, p.fmt->streams[p.stream]->codecpar) >= 0
            && avcodec_open2(p.dec, codec, NULL) == 0
            && p.dec->sample_rate > 0;
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (ok) {
        AVStream *st = p.fmt->streams[p.stream];
        p.rate = p.dec->sample_rate;
        if (p.fmt->duration != AV_NOPTS_VALUE)
            p.duration = p.fmt->duration / 1000;
        else if (st->duration != AV_NOPTS_VALUE)
            p.duration = av_rescale_q(st->duration, st->time_base, (AVRational){1, 1000});
        else
            p.duration = 0;
        /* NativePlayer is a single instance, so its reference is kept for good. */
        if (!p.player || !(*env)->IsSameObject(env, p.player, thiz)) {
            p.player = (*env)->NewGlobalRef(env, thiz);
            p.callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "callBack", "(I)V");
        }
        p.handle = ++last_handle;
    } else {
        avcodec_free_context(&p.dec);
        avformat_close_input(&p.fmt);
    }
    jlong handle = p.handle;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* Starts, resumes after Pause, or starts again after Stop or the end. */
JNIEXPORT void JNICALL Java_com_ixvovio_player_NativePlayer_Start(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    if (current(handle)) {
        if (p.paused) {
            p.paused = 0;
            pthread_cond_broadcast(&wake);
        } else if (!p.playing) {
            end_thread();
            p.has_thread = p.playing = pthread_create(&p.thread, NULL, play, NULL) == 0;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Holds the position; isPlaying stays true while paused. */
JNIEXPORT void JNICALL Java_com_ixvovio_player_NativePlayer_Pause(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    if (current(handle) && p.playing && !p.paused) {
        p.paused = 1;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

/* Ends playback and goes back to the start. */
JNIEXPORT void JNICALL Java_com_ixvovio_player_NativePlayer_Stop(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    if (current(handle))
        stop();
    pthread_mutex_unlock(&lock);
}

/* Seeks to ms, at most the duration; playing on from the end completes. */
JNIEXPORT void JNICALL Java_com_ixvovio_player_NativePlayer_SeekTo(JNIEnv *env, jobject thiz, jlong handle, jlong ms)
{
    pthread_mutex_lock(&lock);
    if (current(handle)) {
        p.seek = p.duration > 0 && ms > p.duration ? p.duration : ms;
        p.position = p.decoded = p.seek * p.rate / 1000;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_player_NativePlayer_GetCurrentTime(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    jlong ms = current(handle) ? p.position * 1000 / p.rate : 0;
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_player_NativePlayer_GetDuration(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    jlong ms = current(handle) ? p.duration : 0;
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_player_NativePlayer_isPlaying(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    jboolean playing = current(handle) && p.playing;
    pthread_mutex_unlock(&lock);
    return playing;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_player_NativePlayer_isPaused(JNIEnv *env, jobject thiz, jlong handle)
{
    pthread_mutex_lock(&lock);
    jboolean paused = current(handle) && p.paused;
    pthread_mutex_unlock(&lock);
    return paused;
}
