#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into target/classes (test
# AARs into target/test-classes) and runs Debian's aapt over the app's and the AARs' resources,
# giving the R classes and the resource APK that Robolectric reads.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

unpack() { # aar, class folder; prints the AAR's res folder when it has one
    local aar=$1 out=$aars/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -qo "$aar" -d "$out"
        # aapt v1 rejects <id name="x"/>, which some AARs' values.xml use
        if [ -f "$out/res/values/values.xml" ]; then
            sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$out/res/values/values.xml"
        fi
    fi
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$out/res" ]; then echo "$out/res"; fi
}

main=$(tr ':' '\n' < "$target/aars-main.txt")
resDirs=()
for aar in $main; do
    res=$(unpack "$aar" "$target/classes")
    [ -n "$res" ] && resDirs+=(-S "$res")
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes" > /dev/null
done

packages=androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.recyclerview:androidx.savedstate:com.google.android.exoplayer2.core:com.google.android.exoplayer2.ui
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resDirs[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.apk"
