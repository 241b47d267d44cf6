#!/bin/sh
# Builds the stand-in libxsync_server.so (stubs/native/xsync_server.c) into the folder given
# as $1 (default: target/native). JAVA_HOME is found from javac when unset.
set -e
OUT=${1:-target/native}
DIR=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/libxsync_server.so" "$DIR/xsync_server.c"
