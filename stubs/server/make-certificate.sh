#!/usr/bin/env bash
# Makes what the stand-in server and its clients need, once, in target/server: a self-signed
# certificate for the three host names (keystore.p12), a trust store holding it and a hosts file
# mapping the names to 127.0.0.1. Surefire's argLine passes them to the JVM.
set -euo pipefail
D=target/server
[ -f "$D/truststore.p12" ] && exit 0
mkdir -p "$D"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:files.example,dns:repo.example,dns:dav.jianguoyun.com,dns:localhost,ip:127.0.0.1 \
  -keystore "$D/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$D/keystore.p12" -storepass changeit -file "$D/standin.cer"
keytool -importcert -noprompt -alias standin -file "$D/standin.cer" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit
echo "127.0.0.1 files.example repo.example dav.jianguoyun.com localhost" > "$D/hosts"
