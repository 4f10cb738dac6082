#!/usr/bin/env bash
# Build step (no Android Gradle plugin here): puts every AAR's classes on the class paths and links the
# resources with Debian's aapt, so Robolectric finds the manifest, the resources and the R classes.
# Input: target/aars.txt (AAR paths, written by maven-dependency-plugin:build-classpath).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; out=$t/android; classes=$t/classes
stamp=$out/stamp
key=$( (cat $t/aars.txt src/main/AndroidManifest.xml; [ ! -d src/main/res ] || find src/main/res -type f -exec cat {} +) | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat $stamp)" = "$key" ] && [ -f $out/resources.ap_ ] && [ -d $classes/androidx ]; then exit 0; fi
rm -rf $out; mkdir -p $out/aar $out/gen $classes
res_args=(); pkgs=()
if [ -d src/main/res ]; then res_args+=(-S src/main/res); fi
IFS=: read -ra aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=...> in values nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -J $out/gen \
  -F $out/resources.ap_ ${extra:+--extra-packages "$extra"}
find $out/gen -name '*.java' > $out/sources.txt
javac -nowarn -d $classes @$out/sources.txt
echo "$key" > $stamp
