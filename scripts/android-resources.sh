#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that the pom copied: main ones into target/classes, test ones into target/test-classes. Then
# Debian's aapt makes R (for the app and the AARs' packages) and the resource APK, and a
# test_config.properties tells Robolectric where the manifest and that APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=()
for kind in main test; do
    classes=$t/classes
    [ $kind = test ] && classes=$t/test-classes
    mkdir -p "$classes"
    for aar in "$t"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ $kind = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
mkdir -p "$t/generated-sources/aapt" "$t/generated-test-resources/robolectric/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.google.android.gms.ads:com.google.android.gms.analytics:com.google.android.gms:android.support.v7.recyclerview \
    -J "$t/generated-sources/aapt" -F "$t/krdrive.ap_"
cat > "$t/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/krdrive.ap_
android_custom_package=net.calvaria.krdrive
PROPS
