#!/usr/bin/env bash
# Builds Clickbox when needed and starts the clickbox server (http://localhost:8080/clickbox).
set -euo pipefail
cd "$(dirname "$0")"
source .ci/db.sh
if [ ! -f 002_clickboxserver/target/classes/com/cz/cgm/clickboxserver/ClickboxServerApplication.class ] \
        || [ -n "$(find . -path ./.git -prune -o -newer 002_clickboxserver/target/classes -name '*.java' -print -quit)" ]; then
    mvn -B -q install -DskipTests
fi
exec mvn -B -pl 002_clickboxserver spring-boot:run
