#!/usr/bin/env bash
# Called by Maven in generate-sources, after copy-dependencies has put the AARs in target/aar/.
# Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
# then runs aapt over the app's and the AARs' resources: target/tokenflow.ap_ for Robolectric
# and the R classes of the libraries in target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res_args=() packages=()
unpack() { # aar, destination of its classes
  local x="$T/aar-x/$(basename "$1" .aar)"
  mkdir -p "$x" && unzip -qo "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  echo "$x"
}
for aar in "$T"/aar/main/*.aar; do
  x=$(unpack "$aar" "$T/classes")
  if [ -d "$x/res" ]; then
    # This aapt is older than the AARs: no <id name=".."/> short form, no android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" >/dev/null
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" -F "$T/tokenflow.ap_"
# The app's own R.java is hand-written and kept in src/main/java.
rm -f "$T/generated-sources/aapt/com/dorneto/R.java"
