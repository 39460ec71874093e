#!/usr/bin/env bash
# Brings up the backend on this machine: a PostgreSQL + PostGIS cluster on 127.0.0.1, then
# parse-server with the app's cloud code. Safe to run again: what already runs is left as it is.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run_dir=${WHIMACT_RUN_DIR:-/tmp/whimact}
pg_port=${PG_PORT:-55432}
parse_port=${PARSE_PORT:-1337}
pg_bin=/usr/lib/postgresql/15/bin
pg_data=$run_dir/pg

mkdir -p "$run_dir"
chmod 777 "$run_dir"
as_postgres() { runuser -u postgres -- "$@"; }

if [ ! -s "$pg_data/PG_VERSION" ]; then
  mkdir -p "$pg_data"
  chown postgres "$pg_data"
  as_postgres "$pg_bin/initdb" -D "$pg_data" -U postgres --auth=trust >"$run_dir/initdb.log"
fi
if ! as_postgres "$pg_bin/pg_ctl" -D "$pg_data" status >/dev/null 2>&1; then
  as_postgres "$pg_bin/pg_ctl" -D "$pg_data" -w -l "$run_dir/postgres.log" \
    -o "-p $pg_port -c listen_addresses=127.0.0.1 -k $run_dir" start
fi
psql_run() { PGOPTIONS='-c client_min_messages=warning' psql -h 127.0.0.1 -p "$pg_port" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(psql_run -c "SELECT 1 FROM pg_database WHERE datname = 'whimact'")" != 1 ]; then
  psql_run -c 'CREATE DATABASE whimact'
fi
psql_run -d whimact -c 'CREATE EXTENSION IF NOT EXISTS postgis'

[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)

health=http://127.0.0.1:$parse_port/parse/health
if ! curl -sf "$health" >/dev/null; then
  cd "$run_dir"   # the files adapter writes ./files here
  DATABASE_URI=postgres://postgres@127.0.0.1:$pg_port/whimact PARSE_PORT=$parse_port \
    WHIMACT_RUN_DIR=$run_dir nohup node "$here/index.js" >>"$run_dir/server.log" 2>&1 &
  for _ in $(seq 60); do
    curl -sf "$health" >/dev/null && break
    sleep 1
  done
  curl -sf "$health" >/dev/null || { tail -n 40 "$run_dir/server.log"; exit 1; }
fi
echo "backend up: $health (logs and outbox in $run_dir)"
