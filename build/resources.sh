#!/usr/bin/env bash
# Runs before the compile (pom.xml, generate-sources). Copies src/main/java less the exclusion list to target/src,
# puts the unpacked AARs' classes on the class path (target/classes), and compiles the app's and the libraries'
# resources with Debian's aapt into the R classes and the resource package that Robolectric loads.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/src" "$T/generated-sources/r" "$T/generated-sources/r-app"
mkdir -p "$T/src" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/r-app/com/caldeno/app" "$T/test-classes/com/android/tools"
printf '%s\n' "${EXCLUDED:-}" | sed 's/#.*//' | awk 'NF { print $1 }' > "$T/excluded.txt"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | awk 'FILENAME == ARGV[1] { x[$0]; next } { for (p in x) if (index($0, p) == 1) next; print }' "$T/excluded.txt" - \
  | xargs -r cp --parents -t "$T/src")
packages=()
resources=()
for file in "$T"/aar/*.aar; do
  aar=${file%.aar}
  if [ ! -f "$aar/.unpacked" ]; then
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes"
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$T/classes"; done
    # Debian's framework-res is Android 10's: resources for API 30 and up, and android:lStar,
    # can't link against it. Nor does its aapt (aapt1) read a lone <id> tag, a format on an android: attribute in a styleable, or an @id
    # that a layout uses before it declares it.
    rm -rf "$aar"/res/*-v3[0-9]*
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' \
      -e 's#<dimen name=("[^"]*")>([0-9.]+%)</dimen>#<item name=\1 type="dimen">\2</item>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} + 2>/dev/null || true
    find "$aar/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    find "$aar/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g' {} + 2>/dev/null || true
    touch "$aar/.unpacked"
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then resources+=(-S "$aar/res"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# android:lStar was taken out above; its R field reads the library's own lStar, which no colour sets.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
# The Kotlin compile reads the app's R alone; javac compiles the libraries' R classes too.
mv "$T/generated-sources/r/com/caldeno/app/R.java" "$T/generated-sources/r-app/com/caldeno/app/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.caldeno.app
PROPS
