#!/usr/bin/env bash
# Android step of a Maven build without Gradle or the Android SDK.
#   android-res.sh <basedir> <targetdir> <R package> [extra R package ...]
# Needs Debian's aapt (v1) and android-framework-res, and the two AAR lists that
# maven-dependency-plugin:build-classpath wrote (Maven's class-path order):
#   target/aar-main.txt  compile+runtime-scope AARs     target/aar-all.txt  all AARs
# It
#  - unpacks every AAR under target/aar/<name>/ and patches its res/ for aapt v1,
#  - merges the classes.jar (and libs/*.jar) of compile+runtime AARs into
#    target/aar-classes and of test-only AARs into target/aar-test-classes
#    (the pom copies them into target/classes and target/test-classes after the
#    Kotlin compiler has run: kotlinc 1.7 cannot resolve nested Java classes that
#    lie in its own output directory),
#  - links src/main/res plus every AAR's res/ (app first, libraries as overlays)
#    against framework-res.apk into target/resources.ap_,
#  - writes R.java for the R package, every AAR package and the extra packages
#    into target/generated-sources/r,
#  - writes target/test-classes/com/android/tools/test_config.properties, which
#    points Robolectric at the manifest and target/resources.ap_.
set -euo pipefail

BASE=$(cd "$1" && pwd)
TARGET=$(mkdir -p "$2" && cd "$2" && pwd)
R_PACKAGE=$3
shift 3
EXTRA_PACKAGES=("$@")

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
GEN=$TARGET/generated-sources/r
AARDIR=$TARGET/aar
APK=$TARGET/resources.ap_

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
# unzip is much faster than one JVM per archive; jar (from the JDK) is the fallback
extract() { # <archive> <into>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
mapfile -t MAIN_AARS < <(split "$TARGET/aar-main.txt")
mapfile -t ALL_AARS < <(split "$TARGET/aar-all.txt")
is_main() { local a; for a in "${MAIN_AARS[@]}"; do [ "$a" = "$1" ] && return 0; done; return 1; }

# aapt v1 does not take some aapt2 syntax that AARs carry, and framework-res.apk is API 29; rewrite:
#  res/*-v30 and later folders                     -> removed (they name API 30+ framework resources)
#  values: <id name="x"/>                          -> <item type="id" name="x"/>
#  values: <attr format="float" name="android:y"/> -> <attr name="android:y"/>
#          (a format on a framework attr inside declare-styleable is a redefinition for aapt v1)
#  values: <dimen name="x">30%</dimen>             -> <item name="x" type="dimen" format="fraction">30%</item>
#  other XML: "@id/x"                              -> "@+id/x" (no forward references to ids in aapt v1)
fix_res_for_aapt1() {
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' \
    -exec rm -rf {} +
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# Files the pom copied out of aar-classes into the output folders on an earlier run
# must go before the Kotlin compiler runs again.
remove_copies() { # <from> <into>
  [ -d "$1" ] && [ -d "$2" ] || return 0
  (cd "$1" && find . -type f -print0) | (cd "$2" && xargs -0 -r rm -f)
}
remove_copies "$TARGET/aar-classes" "$TARGET/classes"
remove_copies "$TARGET/aar-test-classes" "$TARGET/test-classes"
rm -rf "$TARGET/aar-classes" "$TARGET/aar-test-classes"
mkdir -p "$AARDIR" "$TARGET/aar-classes" "$TARGET/aar-test-classes" "$TARGET/test-classes"

RES_ARGS=(-S "$APP_RES")
PACKAGES=()
for aar in "${ALL_AARS[@]}"; do
  name=$(basename "$aar" .aar)-$(printf %s "$aar" | cksum | cut -d' ' -f1)
  dir=$AARDIR/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    extract "$aar" "$dir"
    if [ -d "$dir/res" ]; then fix_res_for_aapt1 "$dir/res"; fi
    touch "$dir/.unpacked"
  fi
  if is_main "$aar"; then out=$TARGET/aar-classes; else out=$TARGET/aar-test-classes; fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$out"; fi
  done
  is_main "$aar" || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then PACKAGES+=("$pkg"); fi
done
# the libraries' META-INF (versions, proguard rules, kotlin_module files) is not wanted
rm -rf "$TARGET/aar-classes/META-INF" "$TARGET/aar-test-classes/META-INF"

PACKAGES+=("${EXTRA_PACKAGES[@]}")
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)

ASSET_ARGS=()
if [ -d "$APP_ASSETS" ]; then ASSET_ARGS=(-A "$APP_ASSETS"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$R_PACKAGE" --extra-packages "$EXTRA" \
  -F "$APK"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$R_PACKAGE
EOF
echo "android-res.sh: $(( ${#RES_ARGS[@]} / 2 )) res folders linked into $APK; R.java for $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
