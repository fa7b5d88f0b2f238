#!/bin/bash
# Builds the JNI library libDelogoLib.so from src/main/c for this machine (x86_64 or aarch64).
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
[ -n "$(ls src/main/c/*.c 2>/dev/null)" ] || exit 0
J=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux" src/main/c/*.c -o $T/native/libDelogoLib.so
