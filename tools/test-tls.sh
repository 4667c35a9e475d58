#!/usr/bin/env bash
# Build step run by Maven (generate-test-resources): makes the setting that points the app's hard-coded hosts at the
# backend stand-in on this machine: a test CA, a server certificate for those hosts, a trust store holding only the CA,
# and a hosts file mapping the names to the stand-in's loopback address ($1, 127.0.0.1 by default). See README.
set -euo pipefail
address=${1:-127.0.0.1}
dir="$(cd "$(dirname "$0")/.." && pwd)/target/test-tls"
hosts="app.example backend.example portal.example voice-backend.example mission-api.example qualification.example media.streamhost.example"
mkdir -p "$dir" && cd "$dir"
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "$address $h"; done; } > hosts
[ -f server.p12 ] && [ -f truststore.p12 ] && exit 0
pw=changeit
kt() { keytool -storetype PKCS12 -storepass "$pw" -keypass "$pw" "$@"; }
rm -f ca.p12 server.p12 truststore.p12
kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=ThrallVISION Test CA" -ext bc:c -validity 3650 -keystore ca.p12
kt -exportcert -alias ca -keystore ca.p12 -rfc -file ca.pem
kt -importcert -noprompt -alias ca -file ca.pem -keystore truststore.p12
kt -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=app.example" -validity 3650 -keystore server.p12
kt -certreq -alias server -keystore server.p12 -file server.csr
san=$(for h in $hosts localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1,ip:$address
kt -gencert -alias ca -keystore ca.p12 -infile server.csr -outfile server.pem -rfc -validity 3650 -ext "SAN=$san" -ext eku=serverAuth
kt -importcert -noprompt -alias ca -file ca.pem -keystore server.p12
kt -importcert -alias server -file server.pem -keystore server.p12
