#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes
# and makes R (the app's and every library's) with Debian's aapt. Runs in target/.
set -e
mkdir -p classes gen
res="" packages=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
# aapt2-only syntax that aapt rejects
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --no-crunch -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
