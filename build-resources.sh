#!/bin/sh
# Links the app's, Capacitor's and every AAR's resources with Debian's aapt into target/app.apk,
# the resource APK that Robolectric loads; writes the R classes of Capacitor and of each AAR
# (the app's R is R.java, its ids pinned in res/values/public.xml) and puts the AARs' classes
# on the class path. $1 is Capacitor's src/main.
set -e
cap=$1
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res= pkgs=
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # Debian's aapt takes an id only as <item type="id">.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" $res -A "$cap/assets" -F target/app.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf "android_resource_apk=$PWD/target/app.apk\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\n" > target/test-classes/com/android/tools/test_config.properties
# The portal's certificate for the tests' local diagnostic endpoint.
[ -f target/portal.jks ] || keytool -genkeypair -keystore target/portal.jks -storepass changeit -keypass changeit \
    -alias portal -keyalg RSA -dname CN=portal.example -ext SAN=dns:portal.example -validity 36500 >/dev/null 2>&1
