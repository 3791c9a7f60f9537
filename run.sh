#!/bin/bash
# Starts the stand-in mail server (stubs/) and the mail client in MicroEmulator's window.
# Usage: bash run.sh [port]   (without a display: xvfb-run -a -s "-screen 0 800x700x24" bash run.sh)
set -e
cd "$(dirname "$0")"
port=${1:-8025}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
sed "s#^Mail-Server:.*#Mail-Server: http://127.0.0.1:$port/m#" src/main/resources/app.jad > target/run.jad
java stubs/MailServer.java "$port" stubs/mailbox.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
# the app's first request must find the server listening
for i in $(seq 150); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
    --appclassloader system --propertiesjad target/run.jad unnamed.App
