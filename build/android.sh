#!/bin/sh
# Unpacks the support AARs, links resources with aapt and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-x $T/generated-sources/r $T/classes/com/android/tools
RES="-S src/main/res"; PKGS=""
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar-x/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -oq "$f" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -oq "../aar-x/$n/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -A src/main/assets -0 jet ${PKGS:+--extra-packages ${PKGS#:}} -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml $RES -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > $T/classes/com/android/tools/test_config.properties
