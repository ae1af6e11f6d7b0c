// Stand-in for the "soundtouch" JNI library of effects.SoundTouch, on Debian's libsoundtouch (float samples).
#include <jni.h>
#include <vector>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;

struct Instance {
    SoundTouch st;
    int channels = 1;
};

static Instance *get(jlong h)
{
    return reinterpret_cast<Instance *>(h);
}

// Hands out every frame the processor has ready as a new interleaved array.
static jfloatArray receive(JNIEnv *env, Instance *in)
{
    std::vector<float> buf(in->st.numSamples() * in->channels);
    int n = buf.empty() ? 0 : in->st.receiveSamples(buf.data(), in->st.numSamples());
    jfloatArray out = env->NewFloatArray(n * in->channels);
    if (out && n)
        env->SetFloatArrayRegion(out, 0, n * in->channels, buf.data());
    return out;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_ixvovio_effects_SoundTouch_newInstance(JNIEnv *, jobject)
{
    return reinterpret_cast<jlong>(new Instance());
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_deleteInstance(JNIEnv *, jobject, jlong h)
{
    delete get(h);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setChannels(JNIEnv *, jobject, jlong h, jint channels)
{
    if (get(h) && channels > 0) {
        get(h)->st.setChannels(channels);
        get(h)->channels = channels;
    }
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setSampleRate(JNIEnv *, jobject, jlong h, jint rate)
{
    if (get(h) && rate > 0)
        get(h)->st.setSampleRate(rate);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setPitchSemiTones(JNIEnv *, jobject, jlong h, jdouble semitones)
{
    if (get(h))
        get(h)->st.setPitchSemiTones(semitones);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setSpeed(JNIEnv *, jobject, jlong h, jfloat speed)
{
    if (get(h))
        get(h)->st.setRate(speed);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setTempo(JNIEnv *, jobject, jlong h, jfloat tempo)
{
    if (get(h))
        get(h)->st.setTempo(tempo);
}

// Puts frames interleaved frames (the last argument is the caller's channel count) and returns all output ready so far.
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_SoundTouch_process(JNIEnv *env, jobject, jlong h, jfloatArray samples,
        jint frames, jint)
{
    Instance *in = get(h);
    if (!in || frames < 0 || (jlong) frames * in->channels > env->GetArrayLength(samples))
        return nullptr;
    if (frames) {
        jfloat *s = env->GetFloatArrayElements(samples, nullptr);
        in->st.putSamples(s, frames);
        env->ReleaseFloatArrayElements(samples, s, JNI_ABORT);
    }
    return receive(env, in);
}

// Pushes the remaining input through and returns the rest of the output.
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_SoundTouch_flush(JNIEnv *env, jobject, jlong h, jint)
{
    Instance *in = get(h);
    if (!in)
        return nullptr;
    in->st.flush();
    return receive(env, in);
}

}
