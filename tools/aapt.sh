#!/usr/bin/env bash
# Android resources without the Android SDK, using Debian's aapt
# (apt-get install -y aapt android-framework-res). Called by exec-maven-plugin in generate-sources
# with the test class path; every class-path jar with an .aar beside it (see tools/aar-deps.sh) is a library.
# Writes:
#   target/android/AndroidManifest.xml   app manifest + <activity> entries of the libraries (e.g. ui-test-manifest)
#   target/android/resources.ap_         resource APK (app + library resources, assets stored uncompressed)
#   target/generated-sources/aapt/**/R.java   R of the app package and of every library package
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where these are
set -euo pipefail
cd "$(dirname "$0")/.."
CP="${1:?usage: aapt.sh <classpath>}"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
OUT=$PWD/target/android
GEN=$PWD/target/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/aar" "$OUT/aapt" "$GEN"

res_args=(-S src/main/res)
pkgs=()
manifests=()
IFS=: read -ra entries <<<"$CP"
for jar in "${entries[@]}"; do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  d="$OUT/aar/$(basename "${jar%.jar}")"
  mkdir -p "$d"
  unzip -q -o "$aar" AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/AndroidManifest.xml" ] || continue
  manifests+=("$d/AndroidManifest.xml")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt 1 predates the <id name="x"/> tag of aapt 2: write it as <item type="id" name="x"/>
    # and it links against API 29, which lacks android:lStar (API 31), used in core's ColorStateListItem
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res_args+=(-S "$d/res")
  fi
done

# manifest: the app's, plus the libraries' activities (ui-test-manifest declares ComponentActivity)
python3 - "$PKG" src/main/AndroidManifest.xml "$OUT/AndroidManifest.xml" "${manifests[@]}" <<'PY'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1]); ET.register_namespace('tools', 'http://schemas.android.com/tools')
pkg, src, dst, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
tree = ET.parse(src); app = tree.getroot().find('application')
have = {a.get(A + 'name') for a in app.iter('activity')}
for lib in libs:
    lapp = ET.parse(lib).getroot().find('application')
    for act in ([] if lapp is None else lapp.findall('activity')):
        name = act.get(A + 'name')
        if name not in have:
            have.add(name); app.append(act)
ET.ElementTree(tree.getroot()).write(dst, encoding='utf-8', xml_declaration=True)
# aapt links against API 29 resources: drop foregroundServiceType flags that API 29 lacks (microphone, camera, ...)
old_fgs = {'dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection'}
for el in tree.getroot().iter():
    v = el.get(A + 'foregroundServiceType')
    if v is not None:
        keep = [f for f in v.split('|') if f in old_fgs]
        if keep: el.set(A + 'foregroundServiceType', '|'.join(keep))
        else: del el.attrib[A + 'foregroundServiceType']
        if len(keep) != len(v.split('|')):
            print(f'aapt.sh: {el.get(A + "name")}: foregroundServiceType "{v}" left out of the resource APK (API 29 aapt)', file=sys.stderr)
ET.ElementTree(tree.getroot()).write(dst.replace('AndroidManifest.xml', 'aapt/AndroidManifest.xml'), encoding='utf-8', xml_declaration=True)
PY

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$OUT/aapt/AndroidManifest.xml" "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" \
  -0 "" -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"

# a hand-written R.java of the app package wins over the generated one, but must agree with it
HAND=src/main/java/${PKG//.//}/R.java
if [ -f "$HAND" ]; then
  GENR="$GEN/${PKG//.//}/R.java"
  python3 - "$HAND" "$GENR" <<'PY'
import re, sys
def consts(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        # `int NAME = 0x...;` (aapt) or `NAME = <decimal>;` in a static block (the committed R.java)
        m = re.search(r'(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and cls: out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
hand, gen = consts(sys.argv[1]), consts(sys.argv[2])
bad = [f'{k}: hand-written 0x{v:08x}, aapt 0x{gen.get(k, 0):08x}' for k, v in hand.items() if gen.get(k) != v]
if bad: sys.exit('aapt.sh: R.java does not match the packaged resources:\n  ' + '\n  '.join(bad))
PY
  rm "$GENR"
fi

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt.sh: $(( ${#res_args[@]} / 2 )) resource folders, ${#pkgs[@]} library R packages"
