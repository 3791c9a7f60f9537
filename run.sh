#!/bin/bash
# Starts the stand-in mail server (stubs/) and the mail client in MicroEmulator's window.
# Usage: bash run.sh [port]   (without a display: xvfb-run -a -s "-screen 0 800x700x24" bash run.sh)
# The server is started only when none listens on the port, and it keeps running when the window
# closes, as a real server would, so a saved sign-in stays valid across restarts of the app.
set -e
cd "$(dirname "$0")"
port=${1:-8025}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
sed "s#^Mail-Server:.*#Mail-Server: http://127.0.0.1:$port/m#" src/main/resources/app.jad > target/run.jad
listening() { (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; }
if ! listening; then
    nohup java stubs/MailServer.java "$port" stubs/mailbox.txt > target/server.log 2>&1 &
    echo "stand-in mail server on port $port (pid $!, log target/server.log)"
    # the app's first request must find the server listening
    for i in $(seq 150); do listening && break; sleep 0.2; done
fi
java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
    --appclassloader system --propertiesjad target/run.jad unnamed.App
