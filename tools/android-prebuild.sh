#!/usr/bin/env bash
# Android pre-build step for a Maven build without Gradle / Android SDK.
# Run by Maven (antrun, phase generate-sources) after dependency:copy-dependencies put
# every AAR of the build into target/aars/{main,test}.
#  1. extracts each AAR; its classes.jar (+ libs/*.jar) are unpacked into target/classes
#     (test-scope AARs into target/test-classes) so kotlinc/javac/surefire see them;
#  2. runs Debian's aapt over app res + all AAR res dirs (overlays), producing
#     R.java (final ids) for the app package and every library package, and a resource apk;
#  3. writes com/android/tools/test_config.properties so Robolectric loads that apk
#     (Robolectric 4.18.1 reads only android_resource_apk, android_merged_manifest, android_custom_package);
#  4. builds the pjsua2 stand-in's empty native library with gcc.
# Arguments: the project folder, the build folder (default: its target/).
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
APP_PKG=se.zalvanix.telemontage.tacerto
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
X="$T/aar-exploded"
GEN="$T/generated-sources/aapt"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

unpack_jar() { # jar destdir
  (cd "$2" && unzip -qo "$1" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])
}

RES_ARGS=()
PKGS=()
for scope in main test; do
  [ -d "$T/aars/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in $(ls "$T/aars/$scope"/*.aar 2>/dev/null | sort); do
    name=$(basename "$aar" .aar)
    d="$X/$scope/$name"
    mkdir -p "$d"
    (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && unpack_jar "$d/classes.jar" "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack_jar "$j" "$dest"; done
    [ "$scope" = main ] || continue
    # aapt2-only syntax in AAR values -> aapt1 syntax:
    #   <id name="x"/>                    -> <item type="id" name="x"/>
    #   <attr format="f" name="android:x"/> (re-declared format of a framework attr) -> <attr name="android:x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -type f -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      #   forward references "@id/x" (x declared later as @+id/x) -> "@+id/x"
      find "$d/res" -path '*/layout*/*.xml' -type f -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
    fi
  done
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"
set +x
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS

# the pjsua2 stand-in's native half, for System.loadLibrary("pjsua2"): stubs/native/pjsua2.c -> target/native/libpjsua2.so
mkdir -p "$T/native"
gcc -shared -fPIC -o "$T/native/libpjsua2.so" "$BASE/stubs/native/pjsua2.c"
