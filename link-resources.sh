#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that copy-dependencies left in
# target/aar/<scope> on the class path, and links the app's resources with theirs (Debian's aapt).
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf target/aar-x "$gen"
mkdir -p "$gen" target/aar-x target/classes target/test-classes
res=() packages=()
for aar in target/aar/*/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=target/classes
    [[ $aar == target/aar/test/* ]] && out=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 takes <item type="id"> where newer AARs write <id>.
        sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
# R.java stays as committed; values/public.xml gives its resources the same numbers.
rm "$gen"/com/talrilio/companion/R.java
