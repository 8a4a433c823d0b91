#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: unpacks the androidx and Cordova libraries that
# Maven copied, links the app's resources with those of the libraries and of Capacitor (npm) using
# Debian's aapt, merges the assets and writes Robolectric's test config.
# Usage: tools/prepare-android.sh WORK_DIR (run from the project root; Maven passes target/android).
set -euo pipefail

work=$1
root=$(pwd)
classes=$root/target/classes
test_classes=$root/target/test-classes
capacitor=$root/node_modules/@capacitor
framework=/usr/share/android-framework-res/framework-res.apk

[ -d "$capacitor/android" ] || { echo "node_modules is missing: run npm ci first" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$work/lib" "$work/r" "$work/assets"
mkdir -p "$work/lib" "$work/r" "$work/assets" "$classes" "$test_classes/com/android/tools"

# unpack_classes JAR DIR: the jar's classes go into DIR, without a module descriptor.
unpack_classes() {
  (cd "$2" && jar xf "$1" && rm -f module-info.class)
}

res_dirs=("$root/src/main/res" "$capacitor/android/capacitor/src/main/res"
          "$capacitor/splash-screen/android/src/main/res")
packages=(com.getcapacitor.android com.capacitorjs.plugins.splashscreen)

for aar in "$work"/aar/*.aar; do
  lib=$work/lib/$(basename "$aar" .aar)
  mkdir -p "$lib"
  (cd "$lib" && jar xf "$aar")
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    [ -f "$jar" ] && unpack_classes "$jar" "$classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  if [ -d "$lib/res" ]; then
    # aapt 1 knows neither <id/> tags nor attributes past API 29 (framework-res.apk's level).
    find "$lib/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    find "$lib/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_dirs+=("$lib/res")
  fi
done
for jar in "$work"/aar/*.jar; do
  unpack_classes "$jar" "$classes"
done
for aar in "$work"/test-aar/*.aar; do
  lib=$work/lib/test-$(basename "$aar" .aar)
  mkdir -p "$lib"
  (cd "$lib" && jar xf "$aar")
  unpack_classes "$lib/classes.jar" "$test_classes"
done
cp -r "$root/src/main/assets/." "$work/assets/"
cp "$capacitor/android/capacitor/src/main/assets/native-bridge.js" "$work/assets/"

s_args=()
for dir in "${res_dirs[@]}"; do s_args+=(-S "$dir"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${s_args[@]}" \
  --extra-packages "$extra" -A "$work/assets" -F "$work/resources.ap_" -J "$work/r"

# The app keeps its hand-written R.java: every id in it must be the one that aapt gave.
generated=$work/r/com/braralia/tallermaster/R.java
type=
status=0
while read -r line; do
  if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then
    type=${BASH_REMATCH[1]}
  elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]]; then
    hex=$(printf '0x%08x' "${BASH_REMATCH[2]}")
    if ! awk -v t="$type" -v e="${BASH_REMATCH[1]}=$hex;" \
        '/ class /{c=($0 ~ " class " t " ")} c && index($0, " " e){f=1} END{exit !f}' "$generated"; then
      echo "R.java: $type.${BASH_REMATCH[1]} is not $hex in the linked resources" >&2
      status=1
    fi
  fi
done < "$root/src/main/java/com/braralia/tallermaster/R.java"
[ $status -eq 0 ] || exit 1
rm "$generated"
# core reads ColorStateListItem_android_lStar, the index of the attribute left out above, where the
# platform has it, and its own lStar otherwise: with the platform's left out, both name lStar's.
find "$work/r" -name R.java -exec sed -i \
  's/\( *public static int ColorStateListItem_\)lStar\( = [0-9]*;\)/&\n\1android_lStar\2/' {} +

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_merged_assets=$work/assets
android_custom_package=com.braralia.tallermaster
EOF
