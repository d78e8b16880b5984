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
    [ -f "$STANDIN_HOME/sshd.pid" ] && kill "$(cat "$STANDIN_HOME/sshd.pid")" 2>/dev/null || true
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

# The object store's stand-in (a folder per bucket), which the S3 table function reads: the sample data sets in the
# bucket studio-sample-data, one set of files serving every size.
export FE_STANDIN_OBJECTS="${FE_STANDIN_OBJECTS:-$STANDIN_HOME/objects}"
SAMPLE="$FE_STANDIN_OBJECTS/studio-sample-data"
mkdir -p "$SAMPLE/tpch" "$SAMPLE/ssb"
for size in 1G 10G 100G; do
    ln -sfn "$DIR/sample-data/tpch" "$SAMPLE/tpch/$size" && ln -sfn "$DIR/sample-data/ssb" "$SAMPLE/ssb/$size"
done
ln -sfn "$DIR/sample-data/clickbench" "$SAMPLE/clickbench" && ln -sfn "$DIR/sample-data/github_events" "$SAMPLE/github_events"

if ! (exec 3<>/dev/tcp/127.0.0.1/"${FE_STANDIN_JDBC_PORT:-9030}") 2> /dev/null; then
    nohup java -cp "$DIR/target/classes:$DIR/target/lib/*" standin.fe.FeStandin > "$STANDIN_HOME/relay.log" 2>&1 &
    echo $! > "$STANDIN_HOME/relay.pid"
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/"${FE_STANDIN_JDBC_PORT:-9030}") 2> /dev/null && break; sleep 1; done
fi
# The FE host's SSH server (Debian's openssh-server) for the desktop's tunnels: user studio_ssh, password
# studio_ssh_pw, or the key $STANDIN_HOME/ssh/id_rsa.
SSH_PORT="${FE_STANDIN_SSH_PORT:-2222}"
if command -v sshd > /dev/null && ! (exec 3<>/dev/tcp/127.0.0.1/"$SSH_PORT") 2> /dev/null; then
    id studio_ssh > /dev/null 2>&1 || useradd -m -s /bin/sh studio_ssh
    echo 'studio_ssh:studio_ssh_pw' | chpasswd
    mkdir -p "$STANDIN_HOME/ssh" /run/sshd ~studio_ssh/.ssh
    [ -f "$STANDIN_HOME/ssh/host_key" ] || ssh-keygen -q -t rsa -b 2048 -N '' -f "$STANDIN_HOME/ssh/host_key"
    [ -f "$STANDIN_HOME/ssh/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$STANDIN_HOME/ssh/id_rsa"
    cp "$STANDIN_HOME/ssh/id_rsa.pub" ~studio_ssh/.ssh/authorized_keys
    chown -R studio_ssh ~studio_ssh/.ssh && chmod 700 ~studio_ssh/.ssh && chmod 600 ~studio_ssh/.ssh/authorized_keys
    chown root "$STANDIN_HOME/ssh/host_key" && chmod 600 "$STANDIN_HOME/ssh/host_key"
    /usr/sbin/sshd -p "$SSH_PORT" -o ListenAddress=127.0.0.1 -o HostKey="$STANDIN_HOME/ssh/host_key" \
        -o PidFile="$STANDIN_HOME/sshd.pid" -o PasswordAuthentication=yes -o PubkeyAuthentication=yes \
        -o AllowTcpForwarding=yes -o UsePAM=yes
fi
echo "FE stand-in on 127.0.0.1:${FE_STANDIN_JDBC_PORT:-9030} (MariaDB on $MARIADB_PORT, SSH on $SSH_PORT)"
