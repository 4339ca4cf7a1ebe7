#!/usr/bin/env bash
# Builds, then starts the app on the device stand-in (commands on standard input),
# or with the argument "server" only the server stand-in (optional second argument: its port).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
if [ "${1:-}" = "server" ]; then
  exec java -cp "$cp" com.eldavex.stubs.server.FilmServer "${2:-8080}"
fi
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$cp" com.eldavex.stubs.device.Device
