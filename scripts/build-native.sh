#!/bin/bash
# build-native.sh <basedir> <build dir> <java home>: compiles the native stand-in library "util" (stubs/util/*.c)
# against the JNI headers that javac -h wrote, into <build dir>/native/libutil.so (the tests' java.library.path).
set -euo pipefail
B="$1"; T="$2"; J="$3"
mkdir -p "$T/native/include"
src=("$B"/stubs/util/*.c)
[ -e "${src[0]}" ] || exit 0
gcc -shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux" -I"$T/native/include" -o "$T/native/libutil.so" "${src[@]}"
