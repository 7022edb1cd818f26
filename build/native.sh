#!/usr/bin/env bash
# Builds the native codec library replacements (stubs/native) into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk="${JAVA_HOME:-$(dirname "$(readlink -f "$(which javac)")")/..}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libffmpeg3.so stubs/native/ffmpeg3.c \
	$(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
gcc -shared -fPIC -O2 -Wall -o target/native/libspeex3.so stubs/native/speex3.c
