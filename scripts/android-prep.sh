#!/bin/bash
# android-prep.sh <basedir> <build dir>: explodes the AndroidX AARs onto the class paths and runs Debian's aapt,
# which makes R.java for the app and every AAR package and the resource package Robolectric loads.
set -euo pipefail
B="$1"; T="$2"
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/aapt" "$T/generated-sources/aapt" "$T/tmp" "$T/native/include"
explode() { # <dir of *.aar> <unpack dir> <classes dir>
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$3"; done
  done; return 0; }
explode "$T/aar-files/main" "$T/aar" "$T/classes"
explode "$T/aar-files/test" "$T/aar-test" "$T/aar-test-classes"
# aapt 1 rejects two aapt2 forms in AAR values: <id name=".."/> and a format on <attr name="android:..">
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g'
res=(-S "$B/src/main/res"); pkgs=(); assets=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/aapt/resources.ap_"
