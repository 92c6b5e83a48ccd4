#!/usr/bin/env bash
# Unpacks the support-library AARs copied by the dependency plugin, puts their classes
# on the class path (target/classes; the test AARs' in target/aar-test-classes), and has
# Debian's aapt make R.java and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/aar-test-classes $t/generated-sources/r
unpack() { # $1: folder of .aar files, $2: where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/x/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    echo "$d"
  done
}
main=$(unpack $t/aar/main $t/classes)
unpack $t/aar/test $t/aar-test-classes > /dev/null
args=() pkgs=()
for d in $main; do
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${args[@]}" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
