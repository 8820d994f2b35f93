#!/usr/bin/env bash
# Starts the stand-in backend on this machine: a PostgreSQL cluster with PostGIS (made on first
# use, run as the postgres user) and parse-server on http://127.0.0.1:1337/parse. It returns once
# /parse/health answers; stop.sh stops both.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${ASESOR_RUN_DIR:-/tmp/asesor-backend}
port=${ASESOR_PG_PORT:-54329}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

mkdir -p "$run/pg-socket"
if [ "$(id -u)" = 0 ]; then chown postgres "$run" "$run/pg-socket"; fi
if [ ! -f "$run/pg/PG_VERSION" ]; then
    as_pg "$pgbin/initdb" -D "$run/pg" -U postgres --auth=trust -E UTF8 > "$run/initdb.log"
fi
if ! as_pg "$pgbin/pg_ctl" -D "$run/pg" status > /dev/null 2>&1; then
    as_pg "$pgbin/pg_ctl" -D "$run/pg" -l "$run/pg.log" -w \
        -o "-p $port -k $run/pg-socket -c listen_addresses=127.0.0.1" start > /dev/null
fi
psql=(psql -h 127.0.0.1 -p "$port" -U postgres -v ON_ERROR_STOP=1 -qAt)
if [ -z "$("${psql[@]}" -c "SELECT 1 FROM pg_database WHERE datname = 'asesor'")" ]; then
    "${psql[@]}" -c "CREATE DATABASE asesor"
fi
"${psql[@]}" -d asesor -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis"

health() { curl -sf http://127.0.0.1:1337/parse/health > /dev/null 2>&1; }
if ! health; then
    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)
    PARSE_SERVER_LOGS_FOLDER="$run/logs" ASESOR_RUN_DIR="$run" ASESOR_DATABASE_URI="postgres://postgres@127.0.0.1:$port/asesor" \
        nohup node "$here/server.js" > "$run/parse-server.log" 2>&1 &
    echo $! > "$run/parse-server.pid"
    for _ in $(seq 1 120); do
        health && break
        sleep 0.5
    done
    health || { echo "parse-server did not start; see $run/parse-server.log" >&2; tail -n 20 "$run/parse-server.log" >&2; exit 1; }
fi
echo "backend up: http://127.0.0.1:1337/parse (mails in $run/mails.txt)"
