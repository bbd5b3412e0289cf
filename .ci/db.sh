# Sourced by .ci/run and start.sh: starts PostgreSQL 15 if it is down, creates role and database
# $CLICKBOX_DB (default clickbox, password = name) and applies schema clickbox (idempotent).
CLICKBOX_DB="${CLICKBOX_DB:-clickbox}"
pg_lsclusters -h 15 main | grep -q online || pg_ctlcluster 15 main start
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname = '$CLICKBOX_DB'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE $CLICKBOX_DB LOGIN PASSWORD '$CLICKBOX_DB'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname = '$CLICKBOX_DB'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE DATABASE $CLICKBOX_DB OWNER $CLICKBOX_DB\""
PGPASSWORD="$CLICKBOX_DB" PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$CLICKBOX_DB" -d "$CLICKBOX_DB" \
    -f "$(dirname "${BASH_SOURCE[0]}")/../002_clickboxserver/src/main/resources/clickbox.sql"
