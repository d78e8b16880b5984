#!/usr/bin/env bash
# Starts the metaservice and cloud manager stand-ins (standin.cloud.CloudStandin) on 127.0.0.1:5000 and :8090 for the
# cloud space type. Needs the module built (mvn -B install -DskipTests -pl stubs/cloud-standin). "start.sh stop" ends it.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
PID_FILE="${STANDIN_HOME:-/tmp/fe-standin}/cloud-standin.pid"
mkdir -p "$(dirname "$PID_FILE")"
if [ "${1:-start}" = stop ]; then
    [ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" 2>/dev/null || true
    exit 0
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/"${METASERVICE_PORT:-5000}") 2> /dev/null; then
    nohup java -cp "$DIR/target/classes" standin.cloud.CloudStandin > "$(dirname "$PID_FILE")/cloud-standin.log" 2>&1 &
    echo $! > "$PID_FILE"
    for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/"${METASERVICE_PORT:-5000}") 2> /dev/null && break; sleep 1; done
fi
echo "cloud stand-in: metaservice 127.0.0.1:${METASERVICE_PORT:-5000}, cloud manager 127.0.0.1:${CLOUD_MANAGER_PORT:-8090}"
