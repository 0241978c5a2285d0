#!/usr/bin/env bash
# Unpacks the AndroidX / Glide AARs that Maven copied into target/aars (and target/test-aars),
# puts their classes on the class path and links their resources with the app's own through
# Debian's aapt, writing the R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local aar out dir="$T/aar-unpacked/$(basename "$1" .aar)"
  mkdir -p "$dir"
  aar=$(realpath "$1"); out=$(realpath "$2")
  (cd "$dir" && jar xf "$aar")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (j=$(realpath "$j") && cd "$out" && jar xf "$j")
  done
  rm -rf "$out/META-INF"
  echo "$dir"
}

res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  dir=$(unpack "$aar" "$T/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not take <id name=…/> in values: rewrite as <item type="id" …/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$T/aars/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
