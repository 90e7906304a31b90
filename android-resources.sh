#!/bin/bash
# Puts the classes of the AAR dependencies on the class paths (Maven leaves AARs off them), then
# makes R and the resources APK with Debian's aapt, and the test config Robolectric reads.
set -e
cd "$(dirname "$0")/target"
res=()
for aar in aar/main/*.aar aar/test/*.aar; do
    out=classes
    case $aar in aar/test/*) [ -e "aar/main/${aar##*/}" ] && continue; out=test-classes;; esac
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$out" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out"; done
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done
rm -rf classes/META-INF test-classes/META-INF
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.lorrilio.freegate
END
