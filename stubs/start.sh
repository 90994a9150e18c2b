#!/usr/bin/env bash
# Starts what the jobs talk to on this machine, each the real server: MariaDB (ds_db01), ClickHouse
# (shtd_result), a one-node HDFS (nameservice mycluster) and a Hive metastore; then loads the seed
# data (stubs/ds_db01.sql) and the dwd layer (stubs/scala, LoadDwd). Data and logs go under .run/.
# Safe to run again while they run. Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/.run
mkdir -p "$RUN"

grep -qE '^127\.0\.0\.1\s+master(\s|$)' /etc/hosts || echo '127.0.0.1 master' >> /etc/hosts
if ! command -v mariadbd >/dev/null || ! command -v clickhouse-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server clickhouse-server curl
fi

wait_for() { # name, command that succeeds once it answers
  for _ in $(seq 180); do bash -c "$2" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "$1 did not start: see $RUN" >&2
  exit 1
}
port() { echo "(echo > /dev/tcp/127.0.0.1/$1)"; }

# MariaDB, root password <password>
SQL="mariadb --socket=$RUN/mysql.sock -uroot"
if ! $SQL -e 'select 1' >/dev/null 2>&1; then
  [ -d "$RUN/mysql" ] || mariadb-install-db --user=root --datadir="$RUN/mysql" > "$RUN/mysql-install.log"
  mariadbd --user=root --datadir="$RUN/mysql" --socket="$RUN/mysql.sock" --bind-address=127.0.0.1 \
    --port=3306 --character-set-server=utf8mb4 > "$RUN/mysql.log" 2>&1 &
  wait_for MariaDB "$SQL -e 'select 1'"
fi
$SQL -e "alter user root@localhost identified via unix_socket or mysql_native_password using password('<password>')"
$SQL < stubs/ds_db01.sql

# ClickHouse, user default with password <password>
if ! curl -sf http://127.0.0.1:8123/ping >/dev/null; then
  mkdir -p "$RUN/ck"
  sed -e "s#/var/lib/clickhouse/#$RUN/ck/#; s#/var/log/clickhouse-server/#$RUN/ck/#" \
    -e 's#<listen_host>::1</listen_host>##' /etc/clickhouse-server/config.xml > "$RUN/ck/config.xml"
  sed '0,/<password><\/password>/s##<password>\&lt;password\&gt;</password>#' \
    /etc/clickhouse-server/users.xml > "$RUN/ck/users.xml"
  /usr/sbin/clickhouse-server --config-file="$RUN/ck/config.xml" > "$RUN/ck/stdout.log" 2>&1 &
  wait_for ClickHouse "curl -sf http://127.0.0.1:8123/ping"
fi
curl -sf 'http://127.0.0.1:8123/?user=default&password=%3Cpassword%3E' \
  --data-binary 'create database if not exists shtd_result'

# HDFS on master:8020; formatting it empties the metastore too
if ! bash -c "$(port 8020)" 2>/dev/null; then
  [ -s "$RUN/hdfs.cp" ] || mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$RUN/hdfs.cp"
  FORMAT=
  [ -d "$RUN/hdfs" ] || { FORMAT=-format; rm -rf "$RUN/metastore_db"; }
  java -cp "$(cat "$RUN/hdfs.cp")" org.apache.hadoop.mapreduce.MiniHadoopClusterManager -nomr \
    -nnport 8020 $FORMAT -D hdfs.minidfs.basedir="$RUN/hdfs" > "$RUN/hdfs.log" 2>&1 &
  wait_for HDFS "$(port 8020)"
fi

# Hive metastore on master:9083, with spark-hive's own classpath
if ! bash -c "$(port 9083)" 2>/dev/null; then
  [ -s "$RUN/app.cp" ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/app.cp"
  java $(cat .mvn/jvm.config) -cp "src/main/resources:$(cat "$RUN/app.cp")" \
    -Dhive.async.log.enabled=false -Dderby.stream.error.file="$RUN/derby.log" -Ddatanucleus.schema.autoCreateAll=true \
    -Dhive.metastore.schema.verification=false -Dhive.metastore.warehouse.dir=hdfs://mycluster/warehouse \
    -Djavax.jdo.option.ConnectionURL="jdbc:derby:;databaseName=$RUN/metastore_db;create=true" \
    org.apache.hadoop.hive.metastore.HiveMetaStore -p 9083 > "$RUN/metastore.log" 2>&1 &
  wait_for 'Hive metastore' "$(port 9083)"
fi

mvn -q -B compile exec:java -Dexec.mainClass=icu.wuhufly.stubs.LoadDwd > "$RUN/load.log" 2>&1 ||
  { tail -n 40 "$RUN/load.log"; exit 1; }
