#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): Maven puts no AAR on a class path, so each AAR
# that copy-dependencies left in target/aar is unpacked, its classes go into the class output, and
# aapt writes R for the app and each library and the resource package that Robolectric loads.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aar/*.aar; do
  d="${f%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "../../$j")
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evvitro.voicenotifications
CONF
