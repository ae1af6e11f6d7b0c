# Link flags of the DSP stand-ins (built by src/main/jni/Makefile).
LIBS_resample = -lresample -Wl,--no-as-needed -lm
LIBS_soundtouch = -lSoundTouch
LIBS_reverb = -lsox -lm
