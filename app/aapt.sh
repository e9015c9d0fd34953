#!/bin/bash
# Links the app's resources over every AAR's res with Debian's aapt: R.java for the app and for
# each library package with resources, and the binary resource apk that Robolectric loads.
set -e
manifest=$1 res=$2 unpacked=$3 framework=$4 out=$5
args=() packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$res" "${args[@]}" -I "$framework" \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
