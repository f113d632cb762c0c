#!/bin/sh
# Called by exec-maven-plugin at generate-sources (after dependency:copy-dependencies put every
# AAR of the dependency graph under target/aar/<scope>/).
#  1. classes.jar of each AAR -> target/classes (compile/runtime scope) or target/test-classes (test scope)
#  2. res/ of each AAR + src/main/res -> aapt2 -> target/resources.ap_ (for Robolectric) and
#     R.java for com.meldevio.connect, the extra own packages and every library package
# usage: android-prepare.sh BASEDIR BUILD_DIR JAR_TOOL FRAMEWORK_RES_APK
set -eu
base=$1; target=$2; jar=$3; fwres=$4
aar=$target/aar; work=$target/aar-work; gen=$target/generated-sources/aapt
own_packages=com.meldevio.dashcam:com.cyritro.javautils
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
packages=$own_packages; overlays=""
for a in "$aar"/*/*.aar; do
  [ -f "$a" ] || continue
  name=$(basename "$a" .aar)
  case $(basename "$(dirname "$a")") in test) out=$target/test-classes ;; *) out=$target/classes ;; esac
  d=$work/$name; mkdir -p "$d"
  (cd "$d" && "$jar" xf "$a")
  [ ! -f "$d/classes.jar" ] || (cd "$out" && "$jar" xf "$d/classes.jar")
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -n 1)" ] || continue
  case $name in
    # androidx.core's res refers to android:attr/lStar (API 31); Debian's framework-res.apk is API 29
    core-1.*) continue ;;
  esac
  aapt2 compile --dir "$d/res" -o "$work/$name-res.zip"
  overlays="$overlays -R $work/$name-res.zip"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"
aapt2 compile --dir "$base/src/main/res" -o "$work/app-res.zip"
# Libraries first, the app's own resources last, so that the app's values win.
# shellcheck disable=SC2086
aapt2 link -o "$target/resources.ap_" -I "$fwres" --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$gen" --auto-add-overlay --extra-packages "$packages" $overlays -R "$work/app-res.zip"
