/* Stand-in for the app's own FFmpeg build "ffmpeg": empty, since ffmpeg-jni.c and player.c link Debian's libavformat, libavcodec, libswresample and libavutil themselves. */
