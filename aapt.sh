#!/bin/bash
# Unpacks the support library's AARs, puts their classes on the class path and makes R and the
# resource package with Debian's aapt; then tells Robolectric where they are.
# Run by Maven (generate-sources) as: aapt.sh <basedir> <build directory>
set -e
base=$1
cd "$2"
mkdir -p classes generated-sources/r test-classes/com/android/tools
res=''; pkgs=''
for a in aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "aars/$n"; unzip -qo "$a" -d "aars/$n"
  if [ -f "aars/$n/classes.jar" ]; then unzip -qo "aars/$n/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -n "$(find "aars/$n/res" -type f 2>/dev/null)" ]; then
    res="$res -S aars/$n/res"
    pkgs="$pkgs${pkgs:+:}$(grep -o 'package="[^"]*"' "aars/$n/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -0 wav -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.mivorio.dev626263.app689520\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" > test-classes/com/android/tools/test_config.properties
