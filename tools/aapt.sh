#!/bin/sh
# usage: aapt.sh <basedir> <builddir>
# Unzips the AARs that Maven copied (their classes into the class paths), then makes R and the
# resource apk for Robolectric with Debian's aapt2 (from the aapt package). aapt2, not aapt: only
# it lets public.xml give the attr type the id 0x7f04 that com.ralnobex.olomouc.R holds.
set -eu
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
A2=/usr/lib/android-sdk/build-tools/debian/aapt2
[ -x "$A2" ] && [ -f "$FW" ] || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes"
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for a in "$T"/aars/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/AndroidManifest.xml" ] || [ "$a" -nt "$d/AndroidManifest.xml" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; touch "$d/AndroidManifest.xml"
      if [ -d "$d/res" ]; then "$A2" compile --dir "$d/res" -o "$d/res.zip"; fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
done
RES=""
PKGS=""
for d in "$T"/aars/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -f "$d/res.zip" ]; then RES="$RES -R $d/res.zip"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ]; then PKGS="$PKGS $p"; fi
done
EXTRA=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
rm -f "$T/app-res.zip"
"$A2" compile --dir "$B/src/main/res" -o "$T/app-res.zip"
ASSETS=""; [ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
# overlays in order: the libraries, then the app's own resources, which win
"$A2" link -o "$T/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" $ASSETS \
  --java "$T/generated-sources/r" --extra-packages "$EXTRA" --auto-add-overlay $RES -R "$T/app-res.zip"
