#!/usr/bin/env bash
# Builds Clickbox when needed, starts the stand-in servers (stubs/) and the clickbox server (http://localhost:8080/clickbox).
set -euo pipefail
cd "$(dirname "$0")"
source .ci/db.sh
# the Medicus AIS stand-in: Firebird 3 with the Medicus database; its clickbox schema in PostgreSQL clickbox_medicus
CLICKBOX_DB=clickbox_medicus source .ci/db.sh
stubs/medicus/medicus.sh
# server root: copy what is missing from 002_clickboxserver/root, army keystore (client certificate) when there is none
mkdir -p /usr/lib/clickbox && cp -rn 002_clickboxserver/root/. /usr/lib/clickbox/
[ -f /usr/lib/clickbox/data/keystore ] || keytool -genkeypair -keystore /usr/lib/clickbox/data/keystore -storetype PKCS12 \
    -storepass KEYSTORE_PASSWORD -alias army -keyalg EC -dname "CN=clickbox army" -ext SAN=dns:localhost -validity 3650
# the server's run takes the api and the stand-ins from the local Maven repository: install them when missing or older than a source
api=~/.m2/repository/com/cz/cgm/clickboxapi/1.0.0/clickboxapi-1.0.0.jar
if [ ! -f "$api" ] || [ -n "$(find . -path ./.git -prune -o -newer "$api" -name '*.java' -print -quit)" ]; then
    mvn -B -q install -DskipTests
fi
# Stand-ins of the outside servers: HTTPS 443 for the host names of stubs/hosts; they write stubs/target/stubs-truststore.p12.
listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! listening; then
    mkdir -p stubs/target
    nohup mvn -B -q -pl stubs spring-boot:run > stubs/target/stubs.log 2>&1 &
    for _ in $(seq 120); do listening && break; sleep 1; done
fi
trust=stubs/target/stubs-truststore.p12
# a client of a central server (ereceptServerUrl set) shows the key of data/keystore and trusts the central's certificate too
if grep -q 'key="ereceptServerUrl" value="[^"]' /usr/lib/clickbox/bin/core/cgm.servercore.exe.config; then
    cp stubs/target/stubs-truststore.p12 stubs/target/central-truststore.p12 && trust=stubs/target/central-truststore.p12
    keytool -exportcert -keystore /usr/lib/clickbox/data/keystore -storepass KEYSTORE_PASSWORD -alias army \
        | keytool -importcert -noprompt -keystore $trust -storepass changeit -alias army
    CENTRAL_JVM=" -Djavax.net.ssl.keyStore=/usr/lib/clickbox/data/keystore -Djavax.net.ssl.keyStorePassword=KEYSTORE_PASSWORD"
fi
STUBS_JVM="-Djdk.net.hosts.file=$PWD/stubs/hosts -Djavax.net.ssl.trustStore=$PWD/$trust -Djavax.net.ssl.trustStorePassword=changeit${CENTRAL_JVM:-}"
exec mvn -B -pl 002_clickboxserver spring-boot:run -Dspring-boot.run.jvmArguments="$STUBS_JVM" "$@"
