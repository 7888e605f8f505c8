#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies put in
# aars/, puts their classes on the class paths, makes R with aapt and tells Robolectric where the
# manifest and resources are.
#   build-resources.sh BASEDIR FRAMEWORK_RES R_PACKAGE EXTRA_R_PACKAGES
set -e
basedir=$1 framework=$2 rpackage=$3 pkgs=$4
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
for aar in aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case $(basename "$aar") in androidx.test*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" \
  "${res[@]}" -I "$framework" -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$basedir/src/main/AndroidManifest.xml" "$PWD/resources.ap_" "$rpackage" \
  > test-classes/com/android/tools/test_config.properties
