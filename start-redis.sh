#!/usr/bin/env bash
# Starts, on 127.0.0.1 only and keeping nothing on disk, a standalone Redis on 6379
# and a three-master Redis Cluster on 7000-7002. A port already answering PING is left as it is.
set -e
answers() { redis-cli -p "$1" ping 2>/dev/null | grep -q PONG; }
cluster_ok() { redis-cli -p "$1" cluster info 2>/dev/null | grep -q cluster_state:ok; }
serve() { redis-server --port "$1" --bind 127.0.0.1 --save '' --appendonly no --daemonize yes "${@:2}"; }
wait_for() { for _ in $(seq 100); do "$@" && return; sleep 0.2; done; echo "gave up waiting: $*" >&2; exit 1; }

answers 6379 || serve 6379
wait_for answers 6379

nodes=$(mktemp -d)
for port in 7000 7001 7002; do
    answers $port || serve $port --cluster-enabled yes --dir "$nodes" --cluster-config-file nodes-$port.conf
    wait_for answers $port
done
cluster_ok 7000 || redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-yes >/dev/null
for port in 7000 7001 7002; do wait_for cluster_ok $port; done
echo "Redis on 6379 and Redis Cluster on 7000-7002 are up"
