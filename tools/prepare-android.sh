#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars onto the
# class path and links the app's and the libraries' resources with Debian's aapt against framework-res.apk.
# Needs /usr/bin/unzip, /usr/bin/aapt and /usr/share/android-framework-res/framework-res.apk (README: "Build").
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/aapt" "$target/generated-sources/aapt"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    rm -rf "$dir/jni"
    # Classes and bundled jars go onto the class path; META-INF/*.kotlin_module stays so top-level functions resolve.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
# aapt v1 (API 29 framework) doesn't know the API 30 foregroundServiceType flags such as microphone: it links a copy without them.
sed -E 's#\s*android:foregroundServiceType="[^"]*"##' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$extra"
# The hand-written R.java of the first commit stays; res/values/public.xml pins aapt's ids to it.
rm -f "$target/generated-sources/aapt/com/obrotix/thrallvision/app/R.java"
