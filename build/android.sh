#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links the app's and the libraries' resources with
# Debian's aapt (R.java and target/resources.ap_), and builds the JNI stand-ins of stubs/.
set -euo pipefail
base="$1"; target="$2"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r"

unpack() { # $1 folder of AARs, $2 where its classes go
  local aar name
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ ! -d "$1/$name" ]; then
      mkdir -p "$1/$name" && unzip -q -o "$aar" -d "$1/$name"
      [ -f "$1/$name/classes.jar" ] && unzip -q -o "$1/$name/classes.jar" -x 'META-INF/*' -d "$2"
    fi
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

resargs=(); pkgs=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$target/aar-res/$name" ]; then
      cp -r "$dir/res" "$target/aar-res/$name"
      find "$target/aar-res/$name" -path '*values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
    fi
    resargs+=(-S "$target/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.welralin.atokmobile2.pv.service$' | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$extra"

# JNI stand-ins (stubs/jni/*.c): one library each, found through -Djava.library.path
mkdir -p "$target/jni"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
for c in "$base"/stubs/jni/*.c; do
  [ -e "$c" ] || continue
  lib=$(basename "$c" .c)
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$target/jni/lib$lib.so" "$c"
done
