#!/bin/bash
# Unzips each AAR of $1 into $2/<name>/ and its classes.jar and libs/*.jar into $3.
set -e
aars=$1 unpacked=$2 classes=$3
mkdir -p "$unpacked" "$classes"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "${unpacked:?}/$name"
    unzip -q -o "$aar" -d "$unpacked/$name"
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -x META-INF/MANIFEST.MF -d "$classes"; fi
    done
done
