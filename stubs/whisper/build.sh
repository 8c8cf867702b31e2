#!/usr/bin/env bash
# Builds stubs/whisper/tunewhisper.c (the pocketsphinx stand-in for WhisperEngine's native
# library) into $1/libtunewhisper.so, e.g. `bash stubs/whisper/build.sh target/native`.
# Needs gcc, pkg-config, libpocketsphinx-dev and a JDK; rebuilds only when the .c is newer.
set -euo pipefail
OUT="${1:?usage: build.sh OUTDIR}"
SRC="$(cd "$(dirname "$0")" && pwd)/tunewhisper.c"
mkdir -p "$OUT"
[ "$OUT/libtunewhisper.so" -nt "$SRC" ] && exit 0
# JAVA_HOME unset: /usr/lib/jvm/java-17-openjdk-amd64/bin/javac gives /usr/lib/jvm/java-17-openjdk-amd64.
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
gcc -shared -fPIC -O2 -o "$OUT/libtunewhisper.so" "$SRC" \
    $(pkg-config --cflags --libs pocketsphinx sphinxbase) \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
