#!/usr/bin/env bash
# Build step (run by pom.xml): unzips the AARs that Maven copied to target/aars (their classes into
# target/classes), then links the res of the app, Capacitor and the AARs with Debian's aapt into
# target/app.ap_, with the assets, and writes the R classes of the library packages.
set -eu
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r; mkdir -p $T/classes $T/aar $T/assets $T/generated-sources/r
res=(-S src/main/res -S $CAP/res); pkgs=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/app.ap_
# The committed R.java holds the app's own ids (pinned by res/values/public.xml).
rm $T/generated-sources/r/com/solmeno/go/R.java
