#!/usr/bin/env bash
# Makes what the server stand-in (stubs/server/Stubs.java) and the test JVM need: a self-signed
# certificate for every host the app names, a trust store holding it, and a hosts file that
# points those hosts at this machine (read through -Djdk.net.hosts.file).
set -euo pipefail
out=${1:-target/stubs}
mkdir -p "$out"
hosts="community.example identity-guard.example api.pwnedpasswords.com license-server.example vpn-service.example updates.example norva.example localhost"
if [ ! -f "$out/trust.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi
for h in $hosts; do echo "127.0.0.1 $h"; done > "$out/hosts"
