#!/usr/bin/env bash
# Stand-in for the device image: writes each APK that src/main/res/values/arrays.xml lists (both
# tiers) at its path under /data/miui/app/auto, as a manifest-only APK of that package made with
# Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
arrays=src/main/res/values/arrays.xml
items() { sed -n "/name=\"$1\"/,/<\/string-array>/s/.*<item>\(.*\)<\/item>.*/\1/p" "$arrays"; }
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for tier in tier1 tier2; do
    paste <(items "apk_list_$tier") <(items "apk_path_list_$tier") | while read -r name path; do
        mkdir -p "$(dirname "$path")"
        printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="1" />\n' \
            "$name" > "$tmp/AndroidManifest.xml"
        aapt package -f -M "$tmp/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$path"
        echo "$path: $name"
    done
done
