#!/usr/bin/env bash
# Android build steps for Maven (run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin has copied every AAR to target/aar/{main,test}/<groupId>.<artifactId>.aar):
#  1. unpack each AAR; its classes.jar contents -> target/classes (main AARs) / target/test-classes (test AARs)
#  2. aapt: R.java (app + every library package that has resources) + binary resource APK with assets
#  3. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "build-android.sh: $tool missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f $framework ] || { echo "build-android.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
rm -rf $t/generated-sources/r/*

res_args=(-S src/main/res)
pkgs=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      # 2>/dev/null: unzip cautions when a jar has no META-INF to exclude
      unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || { echo "cannot unzip $d/classes.jar" >&2; exit 1; }
    fi
    if [ $kind = main ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      # a library with symbols (non-empty R.txt) gets its own R class, e.g. android.support.v7.recyclerview.R
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I $framework \
  "${res_args[@]}" \
  -A src/main/assets \
  -0 wav \
  ${extra:+--extra-packages "$extra"} \
  -J $t/generated-sources/r \
  -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.talnevik.soundtrackofpes2014
PROPS
