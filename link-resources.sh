#!/bin/bash
# Does what Gradle's Android build would: unpacks the AARs (their classes go where Maven compiles
# and tests against them), links the app's, Capacitor's ($1) and the AARs' resources with Debian's
# aapt into target/resources.apk with the R classes of Capacitor and each library, and tells
# Robolectric where the app is.
set -e
t=target
res=(-S src/main/res -S "$1/res")
pkgs=
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 1 knows no <id> tag.
        grep -rl '<id ' "$d/res" | xargs -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g'
        res+=(-S "$d/res")
    fi
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --auto-add-overlay -A src/main/assets -A "$1/assets" -F $t/resources.apk \
    -m -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=eu.jalvatec.admin\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
