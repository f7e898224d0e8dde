#!/bin/bash
# Starts the bootstrap against the stand-ins: UpdateServer.java (the update server) serving
# Launcher.java packed as a jar (the game launcher); both, and the certificate, are made in target/stubs when missing.
# Build first (mvn process-classes). Usage: bash stubs/run.sh [user.home] [java options]
# PORT (default 8443) and LAUNCHER_EXIT are read from the environment; the server stops when the bootstrap ends.
set -e
home=$(realpath -m "${1:-$HOME}")
cd "$(dirname "$0")/.."
out=target/stubs port=${PORT:-8443}
shift $(($# > 0))
mkdir -p $out
[ -f $out/launcher.jar ] || { javac -d $out stubs/Launcher.java && jar cfe $out/launcher.jar Launcher -C $out Launcher.class; }
[ -f $out/localhost.p12 ] || keytool -genkeypair -keystore $out/localhost.p12 -storepass changeit -alias localhost \
    -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 3650 2>/dev/null
java stubs/UpdateServer.java $port $out/launcher.jar $out/localhost.p12 changeit > $out/server.log 2>&1 &
trap "kill $!; wait $! || true" EXIT
until (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; do kill -0 $!; sleep 0.2; done
java -Duser.home="$home" -Dbootstrap.server=https://localhost:$port -Djavax.net.ssl.trustStore=$out/localhost.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit "$@" -p target/classes:target/lib -m fr.privevia/fr.privevia.Main
