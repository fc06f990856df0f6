#!/usr/bin/env bash
# Android resource step of the plain-Maven build; pom.xml runs it in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar (main) and target/test-aar (test only).
#   out:  target/staged-java   <- the parts of src/main/java that staged-sources.txt lists
#         target/classes       <- classes.jar (+ libs/*.jar) of each main AAR
#         target/test-classes  <- same for each test AAR, + com/android/tools/test_config.properties
#         target/generated-sources/r/**/R.java, target/resources.ap_
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# the project's own R packages besides the app's: each gets an R class with the app's ids
libpkgs="com.pelvaro.browser.droid com.pelvaro.media com.pelvaro.mvpn com.pelvaro.secureappscommon com.pelvaro.authmanagerlite com.pelvaro.browserview"

# staged sources: each line of staged-sources.txt is a file or folder under src/main/java that builds;
# "!path" takes one back out; "#" starts a comment
S=$T/staged-java
rm -rf "$S"; mkdir -p "$S"
while read -r line; do
  line=${line%%#*}; line=${line%"${line##*[![:space:]]}"}
  [ -n "$line" ] || continue
  if [ "${line:0:1}" = "!" ]; then rm -rf "${S:?}/${line:1}"
  else (cd src/main/java && cp -r --parents $line "$S/"); fi
done < staged-sources.txt
# the stand-ins for outside code (stubs/java) are always in the build
[ -d stubs/java ] && cp -r stubs/java/. "$S/"

# classes of an AAR onto the class path: <aar> <dest dir>
add_classes() {
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

# aapt v1 (Android 10, API-29 framework-res) predates some syntax and attributes found in newer AARs;
# rewrite them to an equivalent aapt v1 form (lossy only where noted):
#   <id name="x"/>                       -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#   <attr format="f" name="android:x"/>  -> <attr name="android:x"/>     ("Attribute ... has already been defined")
#   <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" ...>  ("Fraction types not allowed")
#   <attr name="android:lStar"/> (API 31, androidx.core >= 1.7) -> own attr "android_lStar": same R field name
#       R.styleable.ColorStateListItem_android_lStar; android:lStar="v" in XML -> app-namespace lStar="v",
#       which ColorStateListInflaterCompat reads as well
#   "@id/x" outside values/              -> "@+id/x"  (aapt v1 rejects a reference to an id declared later)
#   @android:color/system_* (API 31) in -v31+ folders -> #ff808080 (lossy: Material You dynamic colours)
aapt1_fix() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\?\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  find "$1" -name '*.xml' -not -path '*/values*' -exec sed -i \
    -e 's#"@id/#"@+id/#g' \
    -e 's#android:lStar=#xmlns:lsc="http://schemas.android.com/apk/res-auto" lsc:lStar=#g' {} +
  find "$1" -path '*-v3[0-9]*' -name '*.xml' -exec sed -i -e 's#@android:color/system_[a-z0-9_]*#\#ff808080#g' {} +
  # <macro name="m">v</macro> (aapt2 compile-time macros, material >= 1.7): substitute @macro/m by v, drop the macro
  local macros; macros=$(grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$1" |
    sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' || true)
  if [ -n "$macros" ]; then
    find "$1" -name '*.xml' -exec sed -i -E -e "$macros" -e 's#<macro name="[^"]*">[^<]*</macro>##g' {} +
  fi
}

res_args=(-S "$PWD/src/main/res")            # the app's res first: it wins over the libraries'
rm -rf "$T/aars"
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  add_classes "$aar" "$T/classes"
  d=$T/aars/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    [ "${AAPT1_FIX:-1}" = 1 ] && aapt1_fix "$d/res"
    res_args+=(-S "$d/res")                     # overlays (needs --auto-add-overlay)
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && libpkgs="$libpkgs $p"        # R class for each library package too
done
for aar in "$T"/test-aar/*.aar; do
  [ -e "$aar" ] && add_classes "$aar" "$T/test-classes"
done

gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d src/main/assets ] && assets=(-A "$PWD/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${assets[@]}" \
  -J "$gen" -F "$T/resources.ap_"

# R of each library package: `--extra-packages` would also do, but writes a full copy of the app's R.java
# for each (37 x 1.4 MB here: javac 12 s instead of 2 s). Instead each gets a stub whose nested classes
# extend the app's: the JVM resolves getstatic androidx/core/R$attr.x to the inherited static field.
appR=$gen/${APP_PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$appR"
kinds=$(sed -n 's/^    public static class \([A-Za-z_]*\) {.*/\1/p' "$appR")
for p in $(tr ' ' '\n' <<<"$libpkgs" | sort -u); do
  f=$gen/${p//.//}/R.java
  [ -e "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $APP_PKG.R.$k {}"; done
    echo "}"; } > "$f"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
