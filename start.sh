#!/bin/sh
# Starts the app: MainActivity under Robolectric (its Android host), as the launcher does, or with
# ACTION_VIEW of a chart package file given as the argument. Builds first, like build.sh.
# Usage: sh start.sh [FILE.maozhizhi.json]
set -e
cd "$(dirname "$0")"
open=""
[ -z "$1" ] || open="-Dmaozhizhi.open=$(readlink -f "$1")"
# Robolectric's native graphics (needed for the picture) exist for Linux on x86_64 only.
mode=""
[ "$(uname -sm)" != "Linux x86_64" ] || mode="-Drobolectric.graphicsMode=NATIVE"
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
python3 tools/prepare.py
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false $open $mode
