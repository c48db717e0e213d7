#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AAR dependencies that Maven copied to target/aars,
# puts their classes in target/classes, and compiles the app's and the AARs' resources with aapt
# into R (target/generated-sources/r) and target/resources.ap_, which Robolectric finds through
# com/android/tools/test_config.properties.
set -euo pipefail
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects aapt2's <id name="..."/>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=sage.sagepeople
PROPERTIES
