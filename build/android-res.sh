#!/usr/bin/env bash
# Unpacks the app's AARs, compiles src/main/res with their resources through aapt (R in
# com.zalrato.school) and puts the AARs' classes on the class paths.
set -euo pipefail
target=$1
framework=$2
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar/main" "$target/aar/test" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
tr ':' '\n' < "$target/aars-main.txt" | sort -u > "$target/aars-main.lst"
tr ':' '\n' < "$target/aars-all.txt" | sort -u > "$target/aars-all.lst"
resargs=()
packages=()
while read -r aar; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  if grep -qxF "$aar" "$target/aars-main.lst"; then kind=main; out="$target/classes"; else kind=test; out="$target/test-classes"; fi
  dir="$target/aar/$kind/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resargs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < "$target/aars-all.lst"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --custom-package com.zalrato.school \
  -M src/main/AndroidManifest.xml -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" -S src/main/res "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$extra"
