#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# target/aar, their classes into target/classes (test-scoped ones into target/test-classes), and
# links their res/ with the project's into target/resources.ap_, writing their R classes to
# target/generated-sources/r. The project's own R is the one in src/main/java.
set -e
cd target
res=() pkgs=()
for aar in aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    dest=test-classes
    if [ -f "aar/main/$name.aar" ]; then
        dest=classes
        if [ -d "$dir/res" ]; then
            # aapt 10 takes ids in values only as items.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    mkdir -p "$dest"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
