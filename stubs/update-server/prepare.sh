#!/bin/sh
# Writes what the update-server stand-in serves and what the test JVM needs to reach it, into
# target/update-stub/: a certificate for the update host and a trust store holding it, a hosts file
# mapping the host to 127.0.0.1, a release APK made by the project's own packaging (aapt output of
# this app with a higher versionCode, signed with jarsigner) and the release manifest naming it.
# Run from the project root after tools/prepare.py.
set -e
HOST=updates.example
OUT=target/update-stub
FILES=$OUT/files/downloads/maozhizhi/android
rm -rf $OUT && mkdir -p $FILES
code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml)
next=$((code + 1)); name="1.$next"
echo "127.0.0.1 $HOST" > $OUT/hosts
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$HOST" -addext "subjectAltName=DNS:$HOST" \
  -keyout $OUT/key.pem -out $OUT/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias update-stub -file $OUT/cert.pem -keystore $OUT/trust.p12 \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -genkeypair -alias release -keyalg RSA -keysize 2048 -validity 30 -dname "CN=MaoZhiZhi test release" \
  -keystore $OUT/signing.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias release -keystore $OUT/signing.p12 -storepass changeit > $OUT/signer.pem
sed "s/android:versionCode=\"$code\"/android:versionCode=\"$next\"/; s/android:versionName=\"[^\"]*\"/android:versionName=\"$name\"/" \
  src/main/AndroidManifest.xml > $OUT/AndroidManifest.xml
aapt package -f -M $OUT/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F $OUT/release.apk
jarsigner -keystore $OUT/signing.p12 -storepass changeit -sigalg SHA256withRSA -digestalg SHA-256 \
  $OUT/release.apk release >/dev/null
apk=maozhizhi-$name.apk
cp $OUT/release.apk $FILES/$apk
cat > $FILES/latest.json <<JSON
{"schemaVersion": 1, "packageName": "com.belrarel.MaoZhiZhi", "channel": "website-free",
 "versionCode": $next, "versionName": "$name", "minSdk": 26,
 "apkUrl": "https://$HOST/downloads/maozhizhi/android/$apk",
 "sha256": "$(sha256sum $FILES/$apk | cut -d' ' -f1)", "bytes": $(stat -c %s $FILES/$apk)}
JSON
