#!/bin/sh
# Makes R (com.evtelor.jrtt.R and com.umeng.R) into $1 and the resource apk $2 that Robolectric loads.
set -e
mkdir -p "$1" "$(dirname "$2")"
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J "$1" -M src/main/AndroidManifest.xml -S src/main/res $assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.umeng -F "$2"
[ -f "$2" ]
