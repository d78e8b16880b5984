#!/usr/bin/env bash
# Starts the Doris FE stand-in: Debian's MariaDB with its own data folder on 127.0.0.1, and the
# relay (MySQL protocol on 9030, FE HTTP API on 8030 and 8080) in front of it. "start.sh stop" ends both.
# FE_STANDIN_VERSION, when set, is the version_comment the stand-in answers from then on.
# Needs mariadb-server and the relay built (mvn -B install -DskipTests -pl stubs/fe-standin).
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
STANDIN_HOME="${STANDIN_HOME:-/tmp/fe-standin}"
export MARIADB_PORT="${MARIADB_PORT:-3306}"
SOCK="$STANDIN_HOME/mariadb.sock"

if [ "${1:-start}" = stop ]; then
    [ -f "$STANDIN_HOME/relay.pid" ] && kill "$(cat "$STANDIN_HOME/relay.pid")" 2>/dev/null || true
    [ -f "$STANDIN_HOME/mariadb.pid" ] && kill "$(cat "$STANDIN_HOME/mariadb.pid")" 2>/dev/null || true
    exit 0
fi

mkdir -p "$STANDIN_HOME"
if [ ! -d "$STANDIN_HOME/data/mysql" ]; then
    mariadb-install-db --user=mysql --datadir="$STANDIN_HOME/data" --auth-root-authentication-method=socket > "$STANDIN_HOME/install.log"
fi
chown -R mysql:mysql "$STANDIN_HOME"
if ! mariadb-admin --socket="$SOCK" ping > /dev/null 2>&1; then
    mariadbd --user=mysql --datadir="$STANDIN_HOME/data" --socket="$SOCK" --pid-file="$STANDIN_HOME/mariadb.pid" \
        --bind-address=127.0.0.1 --port="$MARIADB_PORT" --skip-name-resolve --default-time-zone=+00:00 \
        --log-error="$STANDIN_HOME/mariadb.err" &
    for _ in $(seq 60); do mariadb-admin --socket="$SOCK" ping > /dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket="$SOCK" < "$DIR/schema.sql"
if [ -n "${FE_STANDIN_VERSION:-}" ]; then
    mariadb --socket="$SOCK" -e "UPDATE __internal_schema.standin_settings SET value = '${FE_STANDIN_VERSION//\'/}' WHERE name = 'version_comment'"
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/"${FE_STANDIN_JDBC_PORT:-9030}") 2> /dev/null; then
    nohup java -cp "$DIR/target/classes:$DIR/target/lib/*" standin.fe.FeStandin > "$STANDIN_HOME/relay.log" 2>&1 &
    echo $! > "$STANDIN_HOME/relay.pid"
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/"${FE_STANDIN_JDBC_PORT:-9030}") 2> /dev/null && break; sleep 1; done
fi
echo "FE stand-in on 127.0.0.1:${FE_STANDIN_JDBC_PORT:-9030} (MariaDB on $MARIADB_PORT)"
