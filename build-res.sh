#!/bin/sh
# Unpacks the AARs (classes onto target/classes) and runs Debian's aapt once: R.java for the app,
# ru.allavia.appupdater and every AAR package, and the resource table that Robolectric reads.
set -e
out=$1; aar=$out/aar
mkdir -p "$out/classes" "$out/generated-sources/r"
res=""; pkgs="ru.allavia.appupdater"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
