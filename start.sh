#!/usr/bin/env bash
# Starts one of the project's MIDlets in MicroEmulator, with the stand-in server (stubs/) as the emulator's HTTP proxy.
#   ./start.sh installer   the installer, com.dalnotia.peerbox.installer.Installer
#   ./start.sh app         the app, com.dalnotia.peerbox.core.MobilBoom
# Without a display it runs under Xvfb. PORT (default 8089) is the stand-in's port, DATA (default stubs/data) its data.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8089}
DATA=${DATA:-stubs/data}
case "${1:-}" in
  installer) MODULE=002_installer; MIDLET=com.dalnotia.peerbox.installer.Installer ;;
  app) MODULE=001_peerbox; MIDLET=com.dalnotia.peerbox.core.MobilBoom ;;
  *) echo "usage: $0 installer|app" >&2; exit 2 ;;
esac
mvn -q -B install -DskipTests -pl "$MODULE" -am
mvn -q -B -pl "$MODULE" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp stubs/target/classes standin.StandInServer "$PORT" "$DATA" &
SERVER=$!
trap 'kill $SERVER' EXIT
RUN=()
[ -n "${DISPLAY:-}" ] || RUN=(xvfb-run -a -s "-screen 0 1024x768x24")
# --appclassloader system: the emulator's own class loader cannot read this JDK's class files. MicroEmulator tells a
# MIDlet the MIDP profile only through that loader, so the same value is set here as a JVM property. A phone also
# tells whether it can record audio (supports.audio.capture); the emulator cannot.
"${RUN[@]}" java -cp "$MODULE/target/classes:$(cat "$MODULE/target/classpath.txt")" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.profiles=MIDP-2.0 \
  -Dsupports.audio.capture=false \
  org.microemu.app.Main --appclassloader system "$MIDLET"
