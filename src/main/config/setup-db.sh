#!/usr/bin/env bash
# Prepares the PostgreSQL database that secu.dbaccess.DBAccessMgr's "ora" pool uses (db.ora.* in
# secu.cfg): installs Debian's PostgreSQL if it is missing, starts its cluster, creates the role and
# the database, and loads SG_BRA_USER_INFO.sql. Run as root; safe to run again.
# SECU_DB, SECU_DB_USER, SECU_DB_PASSWORD override the names (defaults: secu, secu, secu).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
db=${SECU_DB:-secu}
user=${SECU_DB_USER:-secu}
password=${SECU_DB_PASSWORD:-secu}

if ! command -v pg_lsclusters >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$ver main"; then
	pg_createcluster "$ver" main
fi
if ! pg_lsclusters -h | awk -v v="$ver" '$1==v && $2=="main" {print $4}' | grep -q online; then
	pg_ctlcluster "$ver" main start
fi
port=$(pg_lsclusters -h | awk -v v="$ver" '$1==v && $2=="main" {print $3}')

as_pg() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qAt "$@"; }
if [ "$(as_pg -c "SELECT count(*) FROM pg_roles WHERE rolname = '$user'")" = 0 ]; then
	as_pg -c "CREATE ROLE \"$user\" LOGIN PASSWORD '$password'"
fi
if [ "$(as_pg -c "SELECT count(*) FROM pg_database WHERE datname = '$db'")" = 0 ]; then
	as_pg -c "CREATE DATABASE \"$db\" OWNER \"$user\""
fi
PGPASSWORD=$password PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p "$port" -U "$user" -d "$db" -v ON_ERROR_STOP=1 -q -f "$here/SG_BRA_USER_INFO.sql"
echo "PostgreSQL $ver on port $port: database $db ready for user $user"
