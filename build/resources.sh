#!/usr/bin/env bash
# Runs before the compile (pom.xml, generate-sources). Copies src/main/java less the exclusion list to target/src,
# puts the unpacked AARs' classes on the class path (target/classes), and compiles the app's and the libraries'
# resources with Debian's aapt into the R classes and the resource package that Robolectric loads.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/src" "$T/generated-sources/r" "$T/generated-sources/r-app"
mkdir -p "$T/src" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/r-app" "$T/test-classes/com/android/tools" "$T/aapt"
printf '%s\n' "${EXCLUDED:-}" | sed 's/#.*//' | awk 'NF { print $1 }' > "$T/excluded.txt"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | awk 'FILENAME == ARGV[1] { x[$0]; next } { for (p in x) if (index($0, p) == 1) next; print }' "$T/excluded.txt" - \
  | xargs -r cp --parents -t "$T/src")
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
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then resources+=(-S "$aar/res"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/r-txt" && mkdir -p "$T/r-txt"
# Android 10's framework-res has no foregroundServiceType "specialUse" (API 34); aapt reads the manifest without it.
sed 's# android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${resources[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r-app" -F "$T/resources.ap_" --output-text-symbols "$T/r-txt"
# Each library's R class holds the symbols of its own R.txt, with the ids of the app's table. android:lStar was taken
# out above: its field reads the library's own lStar, which no colour sets.
python3 - "$T" <<'PY'
import os, re, sys
target = sys.argv[1]
ids = {}
for line in open(os.path.join(target, 'r-txt', 'R.txt')):
    kind, kind_of, name, value = line.rstrip('\n').split(' ', 3)
    ids[(kind_of, name)] = (kind, value)
for aar in os.listdir(os.path.join(target, 'aar')):
    symbols = os.path.join(target, 'aar', aar, 'R.txt')
    if not os.path.exists(symbols):
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(target, 'aar', aar, 'AndroidManifest.xml')).read()).group(1)
    classes = {}
    for line in open(symbols):
        parts = line.split(' ', 3)
        if len(parts) < 4:
            continue
        kind_of, name = parts[1], parts[2]
        found = ids.get((kind_of, name)) or ids.get((kind_of, name.replace('_android_', '_')))
        if found:
            classes.setdefault(kind_of, []).append('    public static %s %s = %s;' % (found[0], name, found[1]))
    out = os.path.join(target, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write('package %s;\npublic final class R {\n' % package)
        for kind_of, fields in classes.items():
            f.write('  public static final class %s {\n%s\n  }\n' % (kind_of, '\n'.join(fields)))
        f.write('}\n')
PY
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.caldeno.app
PROPS
