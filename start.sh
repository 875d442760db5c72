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
# tells whether it can record audio (supports.audio.capture); the emulator's default device cannot.
# The phone's memory card e: (FileConnection, file:///e:/...) is MicroEmulator's JSR-75 file system, answering free
# space as a phone does (stubs' CardFileSystem); its root is $PHONE/.microemulator/filesystem (PHONE, default the home
# folder, is the emulator's user.home, where it also keeps its settings), a card is a folder there. The app saves its
# downloads in e:/other/, the folder such phones have.
PHONE=${PHONE:-$HOME}
mkdir -p "$PHONE/.microemulator/filesystem/e:/other"
# The players MicroEmulator lacks (streams, the microphone: stubs' standin.device) come in through the stubs jar as a
# Java agent. CAPTURE=<audio file> makes the phone one that records audio (stubs'
# org/microemu/device/default/capture-phone.xml); its microphone hands over that file's bytes. The app keeps the
# phone's platform type, so give such a phone its own PHONE.
DEVICE=()
[ -z "${CAPTURE:-}" ] || DEVICE=(--device org/microemu/device/default/capture-phone.xml)
"${RUN[@]}" java -cp "$MODULE/target/classes:$(cat "$MODULE/target/classpath.txt")" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.profiles=MIDP-2.0 \
  -Dsupports.audio.capture=false -Duser.home="$PHONE" -javaagent:stubs/target/stubs-1.0.jar \
  -Dcapture.audio.file="${CAPTURE:-}" \
  org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.CardFileSystem "${DEVICE[@]}" "$MIDLET"
