#!/bin/sh
# How stubs/standin.p12 (the web stand-in's RSA key and certificate) and stubs/truststore.p12 (that
# certificate only, the JVM trust store of the tests and the start command) were made. Both are
# committed, so no run needs this step; run it again only to add a host name,
# and restart any running stand-in afterwards. Password of both stores: changeit.
set -e
cd "$(dirname "$0")"
HOSTS="solana-rpc.publicnode.com api.mainnet-beta.solana.com lite-api.jup.ag api.coingecko.com yields.llama.fi api.dexscreener.com api.telegram.org api.github.com github.com api.groq.com openrouter.ai generativelanguage.googleapis.com localhost"
SAN=""
for h in $HOSTS; do SAN="${SAN}dns:$h,"; done
SAN="${SAN}ip:127.0.0.1"
rm -f standin.p12 truststore.p12 standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=LorvaDor web stand-in" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore standin.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore standin.p12 -storepass changeit -file standin.crt
keytool -importcert -noprompt -alias standin -file standin.crt \
  -storetype PKCS12 -keystore truststore.p12 -storepass changeit
rm -f standin.crt
