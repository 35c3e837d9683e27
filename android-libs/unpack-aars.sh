#!/usr/bin/env bash
# Unpacks each AAR into target/aars/<name>/ (res and manifest for aapt) and its classes.jar and
# libs/*.jar into target/classes (the jar of this module).
set -euo pipefail
target=$1
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" 2>/dev/null || true
  done
done
# aapt v1 refuses a format on framework attributes inside declare-styleable (constraintlayout 2.0.4)
# and the <id> tag of lifecycle 2.3.
find "$target/aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
