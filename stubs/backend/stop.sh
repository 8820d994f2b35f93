#!/usr/bin/env bash
# Stops what start.sh started: parse-server, then the PostgreSQL cluster.
set -u
run=${ASESOR_RUN_DIR:-/tmp/asesor-backend}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
if [ -f "$run/parse-server.pid" ]; then
    kill "$(cat "$run/parse-server.pid")" 2> /dev/null
    rm -f "$run/parse-server.pid"
fi
if [ -f "$run/pg/PG_VERSION" ]; then
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- "$pgbin/pg_ctl" -D "$run/pg" -m fast stop > /dev/null 2>&1
    else
        "$pgbin/pg_ctl" -D "$run/pg" -m fast stop > /dev/null 2>&1
    fi
fi
exit 0
