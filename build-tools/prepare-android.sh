#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does before compiling. Run by exec-maven-plugin
# in generate-sources (see pom.xml):  prepare-android.sh <project basedir> <build dir>
#  0. links the sources listed in build-tools/sources/*.txt (paths below src/main/java, shell
#     globs allowed, # starts a comment) into <build dir>/selected-sources, the compile root;
#  1. unpacks each AAR that Maven resolved (ordered lists written by dependency:build-classpath)
#     and adds its classes.jar (+ libs/*.jar) to target/classes, or for test-only AARs such as
#     androidx.test:monitor to target/test-classes; an apklib's src/ joins the compile root;
#  2. runs aapt2 over the app's res/ and every AAR's res/: R.java for the app package and for each
#     library package that has resources (--extra-packages), and the resource APK target/app.ap_;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are;
#  4. compiles the app's native code (src/main/cpp/*.c) with the machine's gcc for the machine's
#     own architecture into <build dir>/native/lib<name>.so (java.library.path of tests and start).
set -euo pipefail
base=$1 out=$2
framework_res=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml

selected=$out/selected-sources
rm -rf "$selected" && mkdir -p "$selected"
count=0
while read -r pattern; do
  for src in $base/src/main/java/$pattern; do
    [ -f "$src" ] || { echo "prepare-android: no source file for '$pattern'" >&2; exit 1; }
    rel=${src#"$base/src/main/java/"}
    mkdir -p "$selected/$(dirname "$rel")"
    ln -sf "$src" "$selected/$rel"
    count=$((count + 1))
  done
done < <(cat "$base"/build-tools/sources/*.txt | sed 's/#.*//; s/[[:space:]]*$//' | grep -v '^$')

unzip_to() { # <zip> <dir>: unzip, or the JDK's jar tool where unzip is missing
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
aar_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '$a\' || true; }  # sed: end the last line, or read skips it

rm -rf "$out/aar"
res=("$base/src/main/res")               # on a clash the first wins: app, then AARs in Maven order
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
packages=()
n=0
unpack() { # <aar> <classes dir>
  n=$((n + 1)); dir=$out/aar/$(printf %02d $n)-$(basename "$1" .aar)
  unzip_to "$1" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_to "$jar" "$2"; fi
  done
}
while read -r aar; do
  unpack "$aar" "$out/classes"
  if [ -d "$dir/src" ]; then cp -r "$dir/src/." "$selected/"; fi  # apklib: Java sources, no classes.jar
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then  # only AARs with resources use their own R
    res+=("$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ]; then assets+=(-A "$dir/assets"); fi
done < <(aar_list "$out/aar-main.txt")
while read -r aar; do unpack "$aar" "$out/test-classes"; done < <(aar_list "$out/aar-test.txt")

gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# aapt2, not aapt: aapt puts attr first, and the Kotlin code reads anims by number as type 1 (as
# aapt2 numbers them), through res/values/public.xml. aapt2's last overlay wins, so the order is reversed.
flat=$out/res-flat
rm -rf "$flat" && mkdir -p "$flat"
overlays=()
for ((i = ${#res[@]} - 1; i >= 0; i--)); do
  aapt2 compile --dir "${res[i]}" -o "$flat/$i.zip"
  overlays+=(-R "$flat/$i.zip")
done
aapt2 link --auto-add-overlay --manifest "$manifest" -I "$framework_res" \
  "${overlays[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} --java "$gen" -o "$out/app.ap_"

mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$out/app.ap_" \
  > "$out/test-classes/com/android/tools/test_config.properties"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native"
for c in "$base"/src/main/cpp/*.c; do
  [ -f "$c" ] || continue
  lib=$out/native/lib$(basename "$c" .c).so
  if [ ! "$lib" -nt "$c" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" "$c" -o "$lib"
  fi
done

echo "prepare-android: $count sources selected, $n AARs unpacked, R.java for $(find "$gen" -name R.java | wc -l) packages, $out/app.ap_"
