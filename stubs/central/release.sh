#!/usr/bin/env bash
# Central's release for the Central stand-in (README, "Stand-ins"), made anew at each build (Maven's
# generate-test-resources) under target/: in tls/, the key of the stand-in's HTTPS listener (central.p12, a
# certificate for localhost and the loopback addresses), the trust store holding its certificate (trust.p12; the
# tests' JVM takes both through javax.net.ssl.keyStore and trustStore, pom.xml) and the release key (release.p12,
# its certificate release.pem); and valsalia.apk: this app's manifest, resources and assets at the version and
# build that central-seed.json's release names, signed with the release key by apksigner (schemes v2 and v3).
set -euo pipefail
t=target/tls pw=valsalia
rm -rf $t && mkdir -p $t
key() {
  keytool -genkeypair -keystore $t/$1.p12 -storepass $pw -alias $1 -keyalg EC -groupname secp256r1 -validity 3650 -dname "$2" "${@:3}" 2>/dev/null
  keytool -exportcert -rfc -keystore $t/$1.p12 -storepass $pw -alias $1 -file $t/$1.pem 2>/dev/null
}
key central CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1,ip:::1
key release CN=ValsaLia
keytool -importcert -noprompt -keystore $t/trust.p12 -storepass $pw -alias central -file $t/central.pem 2>/dev/null
read -r version build < <(sed -n 's/.*"release": {"version": "\([^"]*\)", "build": \([0-9]*\).*/\1 \2/p' stubs/central/central-seed.json)
# target/AndroidManifest.xml is the manifest aapt.sh hands aapt.
aapt package -f -M target/AndroidManifest.xml -S src/main/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --version-code "$build" --version-name "$version" -F $t/unsigned.apk
apksigner sign --ks $t/release.p12 --ks-pass pass:$pw --v4-signing-enabled false --in $t/unsigned.apk --out target/valsalia.apk
