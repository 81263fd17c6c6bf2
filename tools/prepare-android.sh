#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the support library AARs (classes into target/classes,
# resources beside them), runs Debian's aapt to make R for the app and the four library packages and the
# resource package Robolectric reads, and puts androidx.test's AAR classes on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in $(find "$T/aars" "$T/test-aars" -name '*.aar' 2>/dev/null); do
    name=$(basename "$aar" .aar)
    dest="$T/aar/$name"
    unzip -q -o "$aar" -d "$dest"
    case "$aar" in "$T/test-aars"/*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
done
res_args=()
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
for lib in appcompat-v7 recyclerview-v7 coordinatorlayout support-compat; do
    res_args+=(-S "$(ls -d "$T"/aar/"$lib"-*/res)")
done
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.ap_"
top=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_custom_package=com.torvalin.Terdiamsepinaziamarwiana
PROPS
