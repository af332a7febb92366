#!/usr/bin/env bash
# Links the app's manifest and assets with the AARs' resources through Debian's aapt, writing
# target/app.apk for Robolectric and every library's R class into target/r; puts each AAR's
# classes.jar into target/classes, since Maven puts no AAR on a class path.
set -eu
cd target
mkdir -p r lib
res=() packages=()
for aar in aar/*.aar; do
  lib=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$lib"
  unzip -qo "$lib/classes.jar" -d classes
  packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$lib/res" ]; then
    # aapt 1 knows ids only as <item type="id" name="…"/>.
    grep -rl '<id name=' "$lib/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$lib/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F app.apk
