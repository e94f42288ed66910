#!/usr/bin/env bash
# Android resource step for a Gradle-less Maven build (called by exec-maven-plugin in generate-sources).
#  1. explodes the AARs that maven-dependency-plugin copied to $BUILD_DIR/aar/{main,test};
#     classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test-only AARs -> target/test-classes
#  2. aapt-compiles app res + every main AAR's res/ against Debian's API-29 framework-res.apk
#     -> R.java (app package + --extra-packages) and a resource apk for Robolectric
#  3. writes com/android/tools/test_config.properties (Robolectric "build system API")
set -euo pipefail

: "${BUILD_DIR:?}" "${APP_PACKAGE:?}" "${MANIFEST:?}" "${RES_DIR:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ASSETS_DIR=${ASSETS_DIR:-}
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-}   # colon-separated, e.g. com.calteria.auth
SRC_DIRS=${SRC_DIRS:-}                   # colon-separated; packages with a hand-kept R.java/R.kt here are skipped

command -v aapt >/dev/null || { echo "aapt not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

EXPL=$BUILD_DIR/aar/exploded
OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/r
rm -rf "$EXPL" "$OUT" "$GEN"
mkdir -p "$EXPL" "$OUT" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes/com/android/tools"

res_args=()
declare -A aar_pkgs=()   # manifest package of every main AAR

explode() {  # $1 = aar, $2 = class destination, $3 = main|test
  local aar=$1 dest=$2 kind=$3 d pkg j
  d=$EXPL/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qq -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest"
    if [ "$kind" = main ]; then unzip -p "$j" '*.class' >> "$EXPL/classes.bin" 2>/dev/null || true; fi
  done
  [ "$kind" = main ] || return 0
  pkg=$(grep -oE '[[:space:]]package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | sed 's/.*"\(.*\)"/\1/' || true)
  [ -n "$pkg" ] && aar_pkgs[$pkg]=1
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then res_args+=(-S "$d/res"); fi
}

shopt -s nullglob
for a in "$BUILD_DIR"/aar/main/*.aar; do explode "$a" "$BUILD_DIR/classes" main; done
for a in "$BUILD_DIR"/aar/test/*.aar; do explode "$a" "$BUILD_DIR/test-classes" test; done
rm -f "$BUILD_DIR/classes/META-INF/MANIFEST.MF" "$BUILD_DIR/test-classes/META-INF/MANIFEST.MF"

# R packages: app package (aapt default) + every AAR package whose R is referenced from AAR bytecode
# + EXTRA_R_PACKAGES, minus packages that already have a hand-written R in the sources.
has_src_r() {
  local p=${1//.//} s
  IFS=: read -ra dirs <<< "$SRC_DIRS"
  for s in "${dirs[@]}"; do [ -f "$s/$p/R.java" ] || [ -f "$s/$p/R.kt" ] && return 0; done
  return 1
}
extra=()
touch "$EXPL/classes.bin"
for p in $( (printf '%s\n' "${!aar_pkgs[@]}"; tr : '\n' <<< "$EXTRA_R_PACKAGES") | sort -u); do
  [ "$p" = "$APP_PACKAGE" ] && continue
  if [[ -n "${aar_pkgs[$p]:-}" && ":$EXTRA_R_PACKAGES:" != *":$p:"* ]]; then
    grep -aqF "${p//.//}/R\$" "$EXPL/classes.bin" || continue
  fi
  if has_src_r "$p"; then echo "android-res: R for $p is hand-kept in sources, not generated"; continue; fi
  extra+=("$p")
done

# copy app res next to the AAR res and rewrite the aapt2-only <id name="x"/> shorthand
# (used by lifecycle/savedstate AARs) into <item type="id" name="x"/> that aapt 1 understands
mkdir -p "$OUT/app-res" && cp -r "$RES_DIR"/. "$OUT/app-res/"
find "$OUT/app-res" "$EXPL" -path '*/res*/values*/*.xml' -type f -print0 2>/dev/null |
  xargs -0 -r perl -pi -e 's{<id\s+name="([^"]+)"\s*(/>|>\s*</id>)}{<item type="id" name="$1"/>}g'

cp "$MANIFEST" "$OUT/AndroidManifest.xml"

args=(package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK_RES"
      -S "$OUT/app-res" "${res_args[@]}" -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT")
[ -n "$ASSETS_DIR" ] && [ -d "$ASSETS_DIR" ] && args+=(-A "$ASSETS_DIR")
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
echo "android-res: aapt with $(( ${#res_args[@]} / 2 )) AAR res dirs; extra R packages: ${extra[*]:-none}"
aapt "${args[@]}"

cat > "$BUILD_DIR/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
# copy-dependencies never deletes: drop the copies so a changed dependency set cannot leave stale AARs behind
rm -rf "$BUILD_DIR/aar/main" "$BUILD_DIR/aar/test"
