#!/usr/bin/env bash
# Builds the stand-in native library (xtest.c) into <output dir>/os/linux/<arch>/libxtest.so, the place where the
# Java code (NativeLibsUtil) looks for it on the class path or inside the jar.
set -euo pipefail
out=$1
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
dir="$out/os/linux/$(uname -m)"
mkdir -p "$dir"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$dir/libxtest.so" "$(dirname "$0")/xtest.c"
