#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (argument: the target folder). Maven puts no AAR
# on a class path, so this unpacks the AARs it copied to target/aars, puts their classes in the
# class outputs (test-only AARs in the test output), and has Debian's aapt write R.java and pack
# the resources in one call, so the ids match. Robolectric finds the packed resources through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
packages=()
for kind in main test; do
    output=$target/classes
    [ "$kind" = test ] && output=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$output" -x 'META-INF/*'
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/r" -F "$target/resources.ap_"
# Only the R classes: the app's own Manifest class stays the only one of its name.
(cd "$target/r" && find . -name R.java -exec cp --parents {} "$target/generated-sources/r" \;)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ralmetor.pinturasneiraasesor
PROPS
