# Link flags of the format stand-ins (see the first line of each source); ogg and opuscodec are empty.
LIBS_sndfile = -lsndfile
LIBS_FLAC = -lFLAC
LIBS_vorbis = -lvorbisenc -lvorbisfile -lvorbis -logg
LIBS_lame = -lmp3lame
LIBS_mpg123 = -lmpg123
LIBS_opus = -I/usr/include/opus -lopusfile
LIBS_wavpack = -lwavpack
LIBS_ffmpeg-jni = -lavformat -lavcodec -lswresample -lavutil
LIBS_faac = -lavcodec -lavutil
LIBS_tag = -ltag
LIBS_player = -lavformat -lavcodec -lavutil
