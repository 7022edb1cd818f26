#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources).
# 1. Unpacks every AAR (target/aar, copied there by maven-dependency-plugin) and puts its classes
#    into target/classes, since Maven puts no AAR on a class path.
# 2. Runs Debian's aapt on src/main/res and the AARs' res/ against the given framework-res.apk:
#    R.java for the app and for every AAR package goes to target/generated-sources/r, and the
#    resource apk that Robolectric loads goes to target/resources.ap_.
# 3. Writes Robolectric's test_config.properties, which points it at that apk and the manifest.
set -euo pipefail
framework=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [[ -f $aar/classes.jar ]] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
  for jar in "$aar"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"; done
  has_res=false
  [[ -d $aar/res ]] && [[ -n $(ls -A "$aar/res") ]] && has_res=true && res_args+=(-S "$aar/res")
  # A library whose code reads its own R (R.txt lists its names) gets an R of its package too.
  if $has_res || [[ -s $aar/R.txt ]]; then
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

gen=$target/aapt-gen
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_"
# aapt also writes a Manifest.java when the manifest declares a permission; the project keeps its own.
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
(cd "$gen" && find . -name R.java -exec cp --parents {} "$target/generated-sources/r" \;)

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jaldemex.elrobabycam
PROPS
