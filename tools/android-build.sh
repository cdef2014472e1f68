#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; the pom runs this at generate-sources.
#  1. Unpacks the AARs that the dependency plugin copied, and fixes the three things that Debian's
#     aapt 1 refuses in their resources.
#  2. Puts the AARs' classes into target/classes, so that kotlinc, javac and surefire see them.
#  3. Generates R for the app and for every AAR package, and the resource APK that Robolectric
#     reads (named by com/android/tools/test_config.properties on the test class path).
#  4. Makes the native libraries that MainActivity loads: libyuv from Debian's libyuv-dev, and the
#     NDI stand-ins from stubs/ndi_native.c.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/native" \
    "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # <id name="x"/> in values: aapt 1 wants <item type="id" name="x"/>.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            # format= on android: attributes inside declare-styleable.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
                    -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' {} +
            # @id/x in layouts that is never declared: declare it where it is used.
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        touch "$dir/.done"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norteza.ndi.hxcam
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for lib in ndi ndihandler; do
    gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$lib.so" "$base/stubs/ndi_native.c"
done
cp -L "$(gcc -print-file-name=libyuv.so)" "$target/native/libyuv.so"
