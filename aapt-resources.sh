#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies of the AARs).
#   $1 = ${project.basedir}  $2 = ${project.build.directory}  $3 = app package (R package)
# 1. unpacks each copied .aar: its classes.jar goes into target/classes, its res to aapt;
#    test-scope AARs (androidx.test) go to target/test-aar-classes
# 2. merges the assets: src/main/assets plus Debian's eng.traineddata (tesseract-ocr-eng)
# 3. runs Debian's aapt on the app's res and every AAR's res -> R.java and a resources APK
# 4. links Debian's OpenCV JNI library as libopencv_java3.so into target/natives
# 5. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
TESSDATA=/usr/share/tesseract-ocr/5/tessdata/eng.traineddata
OPENCV_JNI=/usr/lib/jni/libopencv_java460.so
for f in "$FRAMEWORK_RES" "$TESSDATA" "$OPENCV_JNI"; do
  [ -f "$f" ] || { echo "ERROR: $f missing (see README: Debian packages)" >&2; exit 1; }
done

GEN=$OUT/generated-sources/aapt
APK_DIR=$OUT/aapt
ASSETS=$OUT/assets
CFG_DIR=$OUT/generated-test-resources/robolectric/com/android/tools
rm -rf "$GEN" "$APK_DIR" "$ASSETS" "$OUT/aar" "$OUT/test-aar" "$OUT/test-aar-classes"
mkdir -p "$GEN" "$APK_DIR" "$ASSETS" "$CFG_DIR" "$OUT/classes" "$OUT/test-aar-classes" "$OUT/natives"

extract() { # zip destdir
  mkdir -p "$2"
  unzip -qo "$1" -d "$2"
  rm -rf "$2/META-INF"
}
for f in "$OUT"/aar-files/*.aar; do extract "$f" "$OUT/aar/$(basename "$f" .aar)"; done
for f in "$OUT"/test-aar-files/*.aar; do extract "$f" "$OUT/test-aar/$(basename "$f" .aar)"; done

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$OUT/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$OUT/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for d in "$OUT"/test-aar/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$OUT/test-aar-classes"
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)

[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
cp "$TESSDATA" "$ASSETS/eng.traineddata"
ln -sf "$OPENCV_JNI" "$OUT/natives/libopencv_java3.so"

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK_DIR/resources.ap_"

cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$APK_DIR/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt: R packages $PKG:$extra; APK $APK_DIR/resources.ap_"
