#!/usr/bin/env bash
# Builds the stand-ins for the native libraries (README, "Stand-ins") with the machine's gcc against
# the JDK's JNI headers, into the directory given (target/native), one lib<name>.so each.
set -euo pipefail
src=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "${JAVA_HOME:-}/include/jni.h" ] && jdk=$JAVA_HOME
cc=(gcc -shared -fPIC -O2 -pthread -D_GNU_SOURCE -I"$jdk/include" -I"$jdk/include/linux" -I"$src")
for lib in wg-go zrjni zrsock zrtunnelprobejni zrtoken zrtokenjni; do
  links=()
  [ $lib = zrtoken ] && links=(-lcrypto) # the token stand-in's keys and digests are OpenSSL's
  [ $lib = zrjni ] && links=(-lssl -lcrypto) # and so is the measurements' TLS
  "${cc[@]}" -Wl,-soname,lib$lib.so -o "$out/lib$lib.so" "$src/$lib.c" "${links[@]}"
done
