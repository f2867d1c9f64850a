#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AAR dependencies, puts their classes
# on the class path, merges their resources with ours through Debian's aapt (one R per package) and
# tells Robolectric where the merged resources, manifest and assets are.
# usage: prepare-android.sh BASEDIR "MAIN_AARS" "TEST_AARS"
set -euo pipefail
base=$1; main_aars=$2; test_aars=$3
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

unpack() { # $1 = main|test, $2 = class output, rest = AAR files
  local kind=$1 out=$2; shift 2
  mkdir -p "$out"
  for aar in "$@"; do
    # named with the last part of the group too: two groups ship a runtime-1.1.1
    local dir=$target/aar/$kind/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
  rm -rf "$out/META-INF"
}
# shellcheck disable=SC2086
unpack main "$target/classes" $main_aars
# shellcheck disable=SC2086
unpack test "$target/test-classes" $test_aars

res_args=(-S "$base/src/main/res")
packages=com.lemon.common:com.lemon.ui
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -J "$gen" "${res_args[@]}" --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.lemon.qmoji
PROPS
