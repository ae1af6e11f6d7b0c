# Link flags of the DSP stand-ins (see the Makefile beside this file).
LIBS_calculation = -lm
LIBS_fft = -lfftw3f -lm -lpthread
LIBS_drawspectrum = -lfftw3f -lm -lpthread
LIBS_noisereduction = -lfftw3f -lm -lpthread
LIBS_resample = -lresample -Wl,--no-as-needed -lm
LIBS_soundtouch = -lSoundTouch
LIBS_equalizer = -lm
LIBS_reverb = -lsox -lm
