#!/usr/bin/env bash
# Build step run by Maven in generate-sources (there is no Android Gradle plugin here):
#  1. unzips each AAR's classes into target/classes (main) or target/test-classes (test only);
#  2. links the app's and every AAR's resources with Debian's aapt into target/resources.ap_
#     (Robolectric reads it) and compiles the libraries' R classes;
#  3. checks that aapt gave the ids that the hand-written R.java holds.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aarx" "$T/gen" "$T/lstar"
mkdir -p "$T/aarx" "$T/gen" "$T/classes" "$T/test-classes"
res_args=()
pkgs=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    d="$T/aarx/$name"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Debian's framework-res is API 29 and lacks android:lStar, which androidx uses.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk" >/dev/null 2>&1

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar.apk" -F "$T/resources.ap_" -J "$T/gen" --extra-packages "$extra" \
  2>"$T/aapt.log" || { cat "$T/aapt.log" >&2; exit 1; }

# The app keeps its hand-written R.java: every id it holds must be the one aapt gave.
gen="$T/gen/com/valroza/android/R.java"
grep -o 'public static int [A-Za-z_]* = 0x[0-9a-f]*' src/main/java/com/valroza/android/R.java | while read -r _ _ _ field _ id; do
  grep -q "int $field=$id;" "$gen" || { echo "R.java id drift: $field should be $id" >&2; exit 1; }
done
rm "$gen"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
