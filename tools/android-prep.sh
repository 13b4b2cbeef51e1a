#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (there is no Android SDK, only Debian's aapt):
#  1. unzip each AAR copied to TARGET/aar-files and extract its classes (classes.jar, libs/*.jar) into TARGET/classes,
#  2. patch the AAR resources that aapt v1 cannot read,
#  3. run aapt: R.java for the app and every library package, and the resource apk Robolectric reads,
#  4. the same apk again from a test manifest (main manifest + src/test/AndroidManifest.xml's application children).
# usage: android-prep.sh TARGET MAIN_MANIFEST MAIN_RES FRAMEWORK_APK [TEST_MANIFEST]
set -euo pipefail
target=$1 manifest=$2 res=$3 framework=$4 test_manifest=${5:-}
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_dirs=() packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$name"
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class'
    done
    if [[ -d $dir/res ]]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  [[ -d $dir/res ]] && res_dirs+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
common=(-f --auto-add-overlay --no-version-vectors -S "$res" "${res_dirs[@]}" -I "$framework"
  --min-sdk-version 26 --target-sdk-version 35)
aapt package "${common[@]}" -m -M "$manifest" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.apk"
if [[ -n $test_manifest && -f $test_manifest ]]; then
  mkdir -p "$target/test-manifest"
  sed -n '/<application[^>]*>/,/<\/application>/p' "$test_manifest" | sed '1d;$d' >"$target/test-manifest/children.xml"
  awk 'FNR == NR { add = add $0 "\n"; next } /<\/application>/ { printf "%s", add } { print }' \
    "$target/test-manifest/children.xml" "$manifest" >"$target/test-manifest/AndroidManifest.xml"
  aapt package "${common[@]}" -M "$target/test-manifest/AndroidManifest.xml" -F "$target/test-resources.apk"
fi
