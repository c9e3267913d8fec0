#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and target/test-aars, puts their classes on the
# class paths (target/classes, target/test-classes), merges their assets, and runs Debian's aapt to
# make R (for the app and every AAR package) and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/assets" "$T/generated-sources/r"

unpack() { # $1 aar, $2 classes folder
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && unzip -q -o "$dir/classes.jar"); fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && unzip -q -o "$jar"); fi
    done
}

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    # appcompat declares fontFamily as a string, robototextview as an enum: aapt takes only one.
    if [ -f "$dir/res/values/values.xml" ]; then
        sed -i 's|<attr format="string" name="fontFamily"/>|<attr name="fontFamily"/>|' "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$T"/test-aars/*.aar; do
    if [ ! -f "$T/aars/$(basename "$aar")" ]; then unpack "$aar" "$T/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
