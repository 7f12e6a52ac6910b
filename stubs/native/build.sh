#!/usr/bin/env bash
# Builds the native stand-ins with gcc for this machine's own architecture: the C files of each folder
# stubs/native/libNAME/ become the JNI shared library libNAME.so in the output folder, which the build puts on
# java.library.path.
set -euo pipefail
out=$1
jdk=$2
here=$(dirname "$0")
mkdir -p "$out"
for dir in "$here"/lib*/; do
  [ -d "$dir" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/$(basename "$dir").so" "$dir"*.c
done
# The gateway program libmyclaw.so is an executable: a launcher of the Java gateway stand-in on this JDK.
gcc -O2 -DJAVA="\"$jdk/bin/java\"" -o "$out/libmyclaw.so" "$here"/myclaw/*.c
