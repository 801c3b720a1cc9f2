#!/usr/bin/env bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}/*.aar
#     and puts their classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes
#  2. compiles src/main/res (+ the AARs' res) with Debian's aapt v1 into target/app-resources.ap_
#     and generates R.java for the AAR packages (androidx.appcompat.R, ...) into target/generated-sources/aapt
#     (the app's own R.java with fixed ids stays in src/main/java; res/values/public.xml pins those ids)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?usage: android-prep.sh BASEDIR BUILDDIR}
OUT=${2:?usage: android-prep.sh BASEDIR BUILDDIR}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v "$AAPT" >/dev/null || { echo "android-prep: $AAPT not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prep: unzip not found (apt-get install unzip)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

# unpack_aars SRC_DIR CLASSES_DIR -> prints the unpacked AAR dirs
unpack_aars() {
  local src=$1 classes=$2 aar d j
  mkdir -p "$classes"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    d=$OUT/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # aapt v1 does not understand the aapt2-only shorthand <id name="x"/> used by newer AARs
      if [ -d "$d/res/values" ]; then
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
        # androidx.core >= 1.7 declares android:lStar (API 31) in a styleable; API 29 aapt cannot link it
        sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d' "$d"/res/values/*.xml
      fi
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$classes"; fi
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    echo "$d"
  done
}

MAIN_AARS=$(unpack_aars "$OUT/aar/main" "$OUT/classes")
unpack_aars "$OUT/aar/test" "$OUT/test-classes" >/dev/null

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$MANIFEST")
RES_ARGS=(-S "$BASE/src/main/res")   # app first: leftmost -S wins
EXTRA=()
for d in $MAIN_AARS; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then EXTRA+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done
GEN=$OUT/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA_ARGS=()
if [ ${#EXTRA[@]} -gt 0 ]; then EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")"); fi
# aapt v1 links against API 29, which knows no foregroundServiceType newer than phoneCall
AAPT_MANIFEST=$OUT/aapt-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$AAPT_MANIFEST")"
sed 's#foregroundServiceType="[^"]*"#foregroundServiceType="phoneCall"#' "$MANIFEST" > "$AAPT_MANIFEST"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$AAPT_MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  -F "$OUT/app-resources.ap_" -J "$GEN" "${EXTRA_ARGS[@]}"
# re-add R.styleable.ColorStateListItem_android_lStar (used by androidx.core) as an alias of ..._lStar
{ grep -rl 'ColorStateListItem_lStar' "$GEN" || true; } | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" || sed -i 's#^\([[:space:]]*public static final int \)ColorStateListItem_lStar\([[:space:]]*=[[:space:]]*[0-9]*;\)#&\n\1ColorStateListItem_android_lStar\2#' "$f"
done
# keep the app's own, checked-in R.java (fixed ids); drop the generated one
rm -f "$GEN/${APP_PKG//.//}/R.java"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/app-resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#EXTRA[@]} library R classes, resources -> $OUT/app-resources.ap_"
