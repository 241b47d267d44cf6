#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that maven-dependency-plugin
# copied to target/aar, runs Debian's aapt for R and the resource package, writes Robolectric's
# test_config.properties and builds the DRM library stand-in (stubs/native).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/generated-sources/annotations"
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case "$name" in test-*) out=$T/test-aar-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
done
res=(); pkgs=()
for name in appcompat-v7 design support-compat recyclerview-v7 coordinatorlayout transition cardview-v7; do
  dir=$(ls -d "$T"/aar/"$name"-[0-9]*/)
  res+=(-S "${dir}res")
  pkgs+=("$(grep -o 'package="[^"]*"' "${dir}AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=kr.ixvito.bigplayplus
PROPS
bash stubs/native/build.sh "$T/native"
