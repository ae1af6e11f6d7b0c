/* Stand-in for the "opuscodec" JNI library: loaded only ahead of "player", and the "opus" stand-in links Debian's libopus through libopusfile itself, so it is empty. */
