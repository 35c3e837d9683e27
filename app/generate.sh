#!/usr/bin/env bash
# Runs aapt: R classes for the app and every library package, and the resources.ap_ that
# Robolectric reads; builds the native stand-in.
set -euo pipefail
root=$1 target=$2
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
cd "$root"
aars="$root/android-libs/target/aars"
res=(-S src/main/res) packages=fr.talnevan.txiktxak:fr.velnerel.rxtools:lib.pps.openium.fr.platiniumpushlib:com.cooltechworks.creditcarddesign
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_" "${res[@]}"
# The same resources with src/test/res first, for the tests and the start: the servers' URLs on localhost.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/test-resources.ap_" -S src/test/res "${res[@]}"
# The native stand-in of the padlock SDK (stubs/native), found through java.library.path.
mkdir -p "$target/native"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$root"/stubs/native/*.c; do
  [ -f "$c" ] && gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
exit 0
