#!/usr/bin/env bash
# Runs the given command with the stand-in server (stubs/Server.java) up on 127.0.0.1:443,
# then stops the server and exits with the command's status.
cd "$(dirname "$0")/.."
java stubs/Server.java &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.3
done
"$@"
