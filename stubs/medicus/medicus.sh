#!/usr/bin/env bash
# Stand-in for the Medicus AIS: installs and starts Firebird 3 and creates the Medicus database
# (/var/lib/firebird/3.0/data/medicus.fdb, user MEDISR) with the tables and functions of medicus.sql.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
command -v isql-fb >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird3.0-utils >/dev/null; }
. /etc/firebird/3.0/SYSDBA.password
export ISC_USER ISC_PASSWORD
if ! pgrep -x fbguard >/dev/null; then
    mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
    su firebird -s /bin/sh -c '/usr/sbin/fbguard -daemon -forever'
    for _ in $(seq 30); do (echo > /dev/tcp/127.0.0.1/3050) 2>/dev/null && break; sleep 1; done
fi
db=/var/lib/firebird/3.0/data/medicus.fdb
if [ ! -f "$db" ]; then
    echo "CREATE DATABASE 'localhost:$db' DEFAULT CHARACTER SET WIN1250; COMMIT;" | isql-fb -q
    echo "CREATE OR ALTER USER MEDISR PASSWORD '<DB_PASSWORD>'; COMMIT;" | isql-fb -q "localhost:$db"
    isql-fb -q "localhost:$db" -i "$here/medicus.sql"
fi
