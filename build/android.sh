#!/bin/bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies, puts their
# classes on the class path, makes the resource apk and the R classes with Debian's aapt, and
# builds the engine stand-in's empty native libraries.
# Arguments: the target folder and framework-res.apk.
set -e
target="$1"
framework="$2"
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -f "$dir/AndroidManifest.xml" ]; then
        unzip -q -o "$aar" -d "$dir"
        # Debian's aapt (API 29) rejects these two forms of newer AARs
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && [ "$package" != androidx.core ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -F "$target/jigsawworld.apk" -J "$target/generated-sources/r" \
    --custom-package androidx.core ${extra:+--extra-packages "$extra"} -0 ""
for library in lime std; do
    gcc -shared -fPIC stubs/native/engine.c -o "$target/native/lib$library.so"
done
