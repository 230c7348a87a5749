#!/usr/bin/env bash
# Android side of the build, run by Maven after the AAR lists are written (target/aars-*.txt):
# unpacks each AAR once, puts its classes on the class path (target/classes, test-only ones in target/test-classes),
# compiles src/main/res with the AARs' resources through Debian's aapt into target/resources.ap_ and R.txt,
# writes the R classes (app.livechat and one per AAR package) and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RDIR=$T/generated-sources/r
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$RDIR"

aars() { tr ':' '\n' < "$1"; echo; }
compile_aars=$(aars "$T/aars-compile.txt" | grep . || true)
test_aars=$(aars "$T/aars-test.txt" | grep . | grep -vxF "$compile_aars" || true)

unpack() {  # unpack an AAR into target/aars/<name>, rewriting what aapt1 can't read
  local aar=$1 dir=$T/aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  echo "$dir"
}
unjar() {  # unzip an AAR's jars into a class folder
  local dir=$1 into=$2
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$into"; done; true
}

res_args=()
packages=()
for aar in $compile_aars; do
  dir=$(unpack "$aar")
  [ -f "$T/classes/.aars" ] || unjar "$dir" "$T/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1) $dir/R.txt")
done
touch "$T/classes/.aars"
if [ ! -f "$T/test-classes/.aars" ]; then
  for aar in $test_aars; do unjar "$(unpack "$aar")" "$T/test-classes"; done
  touch "$T/test-classes/.aars"
fi

if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml scripts/resources.sh -newer "$T/resources.ap_" | head -1)" ]; then
  rm -rf "$RDIR" && mkdir -p "$RDIR"
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
    -F "$T/resources.ap_" --output-text-symbols "$T" -J "$RDIR"
  mkdir -p "$RDIR/app/livechat" && mv "$RDIR/R.java" "$RDIR/app/livechat/"
  # One R class for each AAR package: the names in its own R.txt, with the ids aapt gave them.
  for entry in "${packages[@]}"; do
    set -- $entry
    python3 - "$1" "$2" "$T/R.txt" "$RDIR" <<'PY'
import os, sys
pkg, lib_txt, app_txt, out = sys.argv[1:]
final = {}
for line in open(app_txt):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    final[(typ, name)] = (kind, value)
types = {}
for line in open(lib_txt):
    kind, typ, name, _ = line.rstrip('\n').split(' ', 3)
    if (typ, name) in final:
        types.setdefault(typ, []).append((name,) + final[(typ, name)])
src = ['package %s;' % pkg, 'public final class R {']
for typ, rows in sorted(types.items()):
    src.append('  public static final class %s {' % typ)
    for name, kind, value in rows:
        src.append('    public static %s %s = %s;' % (kind, name, value.replace('{', 'new int[] {') if kind == 'int[]' else value))
    src.append('  }')
src.append('}')
path = os.path.join(out, *pkg.split('.'))
os.makedirs(path, exist_ok=True)
open(os.path.join(path, 'R.java'), 'w').write('\n'.join(src) + '\n')
PY
  done
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.livechat
PROPS
