#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would do: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, compiles the app's, Capacitor's and the
# libraries' resources with aapt into R classes and resources.ap_, merges the assets, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
capacitor=node_modules/@capacitor
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes"

packages=(com.getcapacitor.android com.capacitorjs.plugins.pushnotifications)
resources=(-S src/main/res -S "$capacitor/android/capacitor/src/main/res")
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  # The classes go where javac and surefire already look.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt 1 knows neither the <id/> shorthand nor attributes newer than Android 10 (API 29).
find "$target/aar" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<item name="android:windowSplashScreen\w+">.*?</item>\s*}{}gs;
  s{<attr name="android:lStar"/>}{<attr format="float" name="android_lStar"/>}g;
'

cp -r "$capacitor/android/capacitor/src/main/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" -A "$target/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/$target/assets
android_custom_package=vn.io.noithat3m.kt3m
PROPERTIES
