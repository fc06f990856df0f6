#!/usr/bin/env bash
# Builds the stand-in native libraries (see the README, "crypto kit, micro-VPN") from source with
# gcc and the JDK's JNI headers, for the machine's own architecture (x86_64 or aarch64):
#   stubs/native/cck.c        -> target/native/libcck.so
#   stubs/native/obfuscator.c -> target/native/libobfuscator.so
#   stubs/native/ctxlog.c     -> target/native-ctxlog/libctxlog.so (not on the tests' library path yet:
#     the SDK base's TaggedLoggerTest expects CtxLog to find no native library)
# Tests find them through -Djava.library.path=target/native (surefire's argLine in pom.xml).
# Usage: build.sh <java.home> <output dir>
set -euo pipefail
cd "$(dirname "$0")"
JH=${1:?java.home}
OUT=${2:?output dir}
# java.home is the JDK itself (Java 9+); a JRE inside a JDK has the headers one level up
INC=$JH/include
[ -f "$INC/jni.h" ] || INC=$JH/../include
mkdir -p "$OUT"
for src in cck obfuscator; do
  gcc -shared -fPIC -O2 -Wall -I"$INC" -I"$INC/linux" -o "$OUT/lib$src.so" "$src.c"
done
mkdir -p "$OUT-ctxlog"
gcc -shared -fPIC -O2 -Wall -I"$INC" -I"$INC/linux" -o "$OUT-ctxlog/libctxlog.so" ctxlog.c
