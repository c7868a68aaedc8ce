#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aar into something javac,
# surefire and Robolectric can use. Called by exec-maven-plugin in generate-sources.
#   1. unpack each AAR; put its classes.jar (and libs/*.jar) classes into target/classes
#   2. aapt: R.java for the app and for every AAR that carries resources (same ids),
#      and the resource APK with app + library resources
#   3. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1                                # ${project.basedir}
target=$2                              # ${project.build.directory}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)

rm -rf "$target/aar-unpacked" "$target/aapt"
mkdir -p "$target/aar-unpacked" "$target/aapt/gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$target"/aar/*.aar; do            # glob order is sorted
  d=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${extra[@]}" \
  -J "$target/aapt/gen" -F "$target/aapt/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=$app_pkg
PROPS
