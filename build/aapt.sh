#!/bin/bash
# Unpacks the AARs' classes and compiles the resources with aapt into R.java and a resource apk.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/generated-sources/r $T/classes $T/test-classes $T/aar-x
res="-S src/main/res"; pkgs="com.pelnemex.account"
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qqo $a -d $d
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d $T/classes 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
for a in $T/aar-test/*.aar; do unzip -qq -p $a classes.jar > $T/t.jar && unzip -qqo $T/t.jar -x 'META-INF/*' -d $T/test-classes 2>/dev/null; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_ \
  > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
