#!/usr/bin/env bash
# Unpacks the AndroidX/Firebase AARs copied by maven-dependency-plugin onto the class path,
# compiles the app's and the AARs' resources with Debian's aapt, and writes the file that tells
# Robolectric where the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/assets
packages=()
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then
        unzip -qq -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
      fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name=.../> and the API 31 attribute android:lStar.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' || true
      grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
# The app's own R.java is committed with its ids (kept by res/values/public.xml).
rm -f $T/generated-sources/r/app/altalio/warehouse/R.java
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.altalio.warehouse
PROPS
