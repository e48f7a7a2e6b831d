#!/usr/bin/env bash
# 测试与手工运行用的Cassandra: Maven Central的cassandra-all 5.0.9, 作为单独的JVM(JDK 17)只在127.0.0.1上运行.
#   cassandra.sh start   清空数据目录, 启动, 等待native端口应答, 再执行 app/cql/*.cql(键空间与表)
#   cassandra.sh stop    停止(SIGTERM)
# 端口: native_transport_port 9042, storage_port 7010(见cassandra.yaml); 数据目录 $CASSANDRA_DATA(默认/tmp/kjdp-cassandra);
# JDK: $CASSANDRA_JAVA(默认java), 须为17. 日志: target/cassandra.log
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$DIR/../.." && pwd)"
PORT=9042
DATA="${CASSANDRA_DATA:-/tmp/kjdp-cassandra}"
JAVA="${CASSANDRA_JAVA:-java}"
PID="$DIR/target/cassandra.pid"
LOG="$DIR/target/cassandra.log"
CP_FILE="$DIR/target/classpath.txt"

running() { [ -s "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

start() {
    if running; then echo "Cassandra already running (pid $(cat "$PID"))"; return 0; fi
    if answers; then echo "port $PORT is taken by another process" >&2; exit 1; fi
    [[ "$("$JAVA" -version 2>&1)" == *'version "17'* ]] || { echo "Cassandra needs JDK 17: set CASSANDRA_JAVA" >&2; exit 1; }
    mkdir -p "$DIR/target"
    [ -s "$CP_FILE" ] || mvn -q -B -f "$DIR/pom.xml" dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
    rm -rf "$DATA" && mkdir -p "$DATA"
    rm -f "$PID"
    local opens=(java.lang.module jdk.internal.loader jdk.internal.ref jdk.internal.reflect jdk.internal.math
        jdk.internal.module jdk.internal.util.jar sun.nio.ch java.io java.nio java.util.concurrent java.util
        java.util.concurrent.atomic java.lang java.math java.lang.reflect)
    local flags=(-Xms512m -Xmx1g
        --add-exports java.base/jdk.internal.misc=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
        --add-exports java.base/sun.nio.ch=ALL-UNNAMED
        --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
        --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
        --add-exports java.sql/java.sql=ALL-UNNAMED --add-exports java.base/java.lang.ref=ALL-UNNAMED
        --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
        --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED)
    for p in "${opens[@]}"; do flags+=(--add-opens "java.base/$p=ALL-UNNAMED"); done
    nohup "$JAVA" "${flags[@]}" \
        -Dcassandra.config="file://$DIR/cassandra.yaml" -Dlogback.configurationFile="$DIR/logback.xml" \
        -Dcassandra.storagedir="$DATA" -Dcassandra-foreground=yes \
        -Dcassandra.skip_wait_for_gossip_to_settle=0 -Dcassandra.shutdown_announce_in_ms=0 -Dcassandra.unsafesystem=true \
        -Dio.netty.tryReflectionSetAccessible=true -Djdk.attach.allowAttachSelf=true -Djava.net.preferIPv4Stack=true \
        -cp "$(cat "$CP_FILE")" org.apache.cassandra.service.CassandraDaemon >"$LOG" 2>&1 </dev/null &
    local jpid=$!
    echo "$jpid" >"$PID"
    for _ in $(seq 1 240); do
        if answers; then
            "$JAVA" -Dlogback.configurationFile="$DIR/logback.xml" -cp "$(cat "$CP_FILE")" "$DIR/CqlFile.java" 127.0.0.1 "$PORT" "$ROOT"/app/cql/*.cql
            echo "Cassandra running on 127.0.0.1:$PORT (pid $(cat "$PID"), log $LOG)"
            return 0
        fi
        if ! kill -0 "$jpid" 2>/dev/null; then break; fi
        sleep 0.5
    done
    tail -30 "$LOG" >&2
    kill "$jpid" 2>/dev/null || true
    rm -f "$PID"
    echo "Cassandra did not start on 127.0.0.1:$PORT" >&2
    exit 1
}

stop() {
    if ! running; then echo "Cassandra not running"; rm -f "$PID"; return 0; fi
    local pid; pid="$(cat "$PID")"
    kill -TERM "$pid"
    for _ in $(seq 1 120); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    rm -f "$PID"
    echo "Cassandra stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
