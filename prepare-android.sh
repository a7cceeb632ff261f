#!/usr/bin/env bash
# Run by Maven (generate-sources), after copy-dependencies has put the AARs in target/dependency.
# Unpacks each AAR's classes onto the class path (target/classes; test scope's into
# target/aar-test-classes, apart from the test classes that surefire scans), then has Debian's aapt
# make R (for the app, its two library parts and each AAR) and the resource apk that Robolectric
# loads, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=()
pkgs=soltarel.com.cn.legaldialog:soltarel.com.cn.videoplayer
for scope in compile runtime test; do
  out=$T/classes
  [ $scope = test ] && out=$T/aar-test-classes
  mkdir -p $out
  for aar in $T/dependency/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ $scope != test ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
  done
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.com.soltarel.duoke\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
