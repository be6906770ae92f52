#!/bin/sh
# One command from a clean checkout: Debian tools, the Android pre-step, then plain Maven.
# Arguments go to every mvn call, e.g. sh build.sh -o
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
python3 tools/prepare.py "$@"
# What the update-server stand-in serves (stubs/update-server); the update test starts the server.
sh stubs/update-server/prepare.sh
exec mvn -B test "$@"
