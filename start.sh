#!/usr/bin/env bash
# Builds Clickbox when needed and starts the clickbox server (http://localhost:8080/clickbox).
set -euo pipefail
cd "$(dirname "$0")"
source .ci/db.sh
# server root: copy what is missing from 002_clickboxserver/root, army keystore (client certificate) when there is none
mkdir -p /usr/lib/clickbox && cp -rn 002_clickboxserver/root/. /usr/lib/clickbox/
[ -f /usr/lib/clickbox/data/keystore ] || keytool -genkeypair -keystore /usr/lib/clickbox/data/keystore -storetype PKCS12 \
    -storepass KEYSTORE_PASSWORD -alias army -keyalg EC -dname "CN=clickbox army" -validity 3650
if [ ! -f 002_clickboxserver/target/classes/com/cz/cgm/clickboxserver/ClickboxServerApplication.class ] \
        || [ -n "$(find . -path ./.git -prune -o -newer 002_clickboxserver/target/classes -name '*.java' -print -quit)" ]; then
    mvn -B -q install -DskipTests
fi
exec mvn -B -pl 002_clickboxserver spring-boot:run
