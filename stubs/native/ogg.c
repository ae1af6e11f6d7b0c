/* Stand-in for the "ogg" JNI library: loaded only ahead of "vorbis", whose stand-in links Debian's libogg itself, so it is empty. */
