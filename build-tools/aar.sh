#!/bin/sh
# Unpacks the AARs Maven copied (classes onto the class paths), then runs aapt for R and the resource apk,
# and writes an R for each library package (its nested classes extend the app's R classes).
# Usage: sh build-tools/aar.sh <build directory>   (run from the project folder)
set -e
B=$1
X=$B/exploded
rm -rf "$X" "$B/generated-sources/r"
mkdir -p "$X/main" "$X/test" "$B/classes" "$B/test-classes" "$B/generated-sources/r"
for kind in main test; do
  out=$B/classes; [ $kind = test ] && out=$B/test-classes
  for a in "$B"/aar/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=$X/$kind/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
done

# aapt 10 does not know three newer forms in library values files
S=""
for r in "$X"/main/*/res; do
  [ -d "$r" ] || continue
  find "$r" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
    -e '/<attr name="android:lStar" *\/>/d' {} +
  S="$S -S $r"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/resources.ap_"

APP_R=$(find "$B/generated-sources/r" -name R.java)
sed -i 's/public static final class/public static class/' "$APP_R"
APP_PKG=$(sed -n 's/^package \(.*\);/\1/p' "$APP_R")
CLS=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$APP_R")
for d in "$X"/main/*; do
  [ -s "$d/R.txt" ] || [ -d "$d/res" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] || continue
  f=$B/generated-sources/r/$(echo "$p" | tr . /)/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for c in $CLS; do echo "  public static final class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$f"
done
