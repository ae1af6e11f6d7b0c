# Link flags of the app's own native libraries (see the Makefile beside this file).
LIBS_calculation = -lm
LIBS_fft = -lfftw3f -lm -lpthread
LIBS_drawspectrum = -lfftw3f -lm -lpthread
LIBS_noisereduction = -lfftw3f -lm -lpthread
LIBS_equalizer = -lm
