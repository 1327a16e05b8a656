#!/usr/bin/env bash
# Unzips the AARs that Maven copied (main ones into target/aar/main, all into target/aar/all),
# puts their classes where the compilers and tests find them, and has aapt make R for the app and
# every library, with the resource package and test config that Robolectric reads.
set -euo pipefail
target=$1
project=$(cd "$(dirname "$0")" && pwd)
aars=$target/aar
generated=$target/generated-sources/r
tools=$target/test-classes/com/android/tools
mkdir -p "$target/classes" "$generated" "$tools"
res=()
packages=()
for aar in "$aars"/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/unzipped/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    classes=$target/test-classes
    [ -f "$aars/main/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids declared as <item type="id">, not as <id>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" -F "$target/resources.ap_"
cat > "$tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brilelin.android
PROPERTIES
