#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs copied by
# maven-dependency-plugin, puts their classes on the class path, compiles every res folder with
# aapt2, links them into target/exercise.apk against Debian's framework-res.apk and writes R.java
# for the app and for each library package.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
unpack() { # aar, classes folder
  local d="$T/aar-x/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$2"; fi
}
packages=()
libs=()
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  d="$T/aar-x/$(basename "$aar" .aar)"
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$(basename "$aar" .aar).flata"
    libs+=(-R "$T/flat/$(basename "$aar" .aar).flata")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$T/test-classes"
done
aapt2 compile --dir src/main/res -o "$T/flat/app.flata"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" -R "$T/flat/app.flata" -o "$T/exercise.apk"
