#!/usr/bin/env bash
# Run by Maven (generate-resources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, and links the app's and the libraries' resources with Debian's aapt
# into target/app.ap_ (read by Robolectric). The libraries' R classes are compiled from aapt's
# output; the app's own R stays src/main/java/com/example/fiscalstok/R.java, checked against aapt's.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=() packages=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects some aapt2 syntax: rewrite the unpacked copies.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
             s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
             s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -m -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Every id that src R.java names and aapt made must carry the same number.
app_r="$gen/com/example/fiscalstok/R.java"
grep -o 'int [A-Za-z_0-9]* = 0x[0-9a-f]*' src/main/java/com/example/fiscalstok/R.java |
    while read -r _ name _ id; do
        if grep -q " $name=0x" "$app_r" && ! grep -q " $name=$id;" "$app_r"; then
            echo "R.java: $name is not $id in aapt's resources" >&2; exit 1
        fi
    done
rm "$app_r"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
