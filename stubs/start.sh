#!/usr/bin/env bash
# Starts the receiver stand-in on this machine (arguments go to it, e.g. --code 1234 --name Room1)
# and shows the app's launcher screen under Robolectric, the app's host here; then stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d /sdcard ] || mkdir -p /sdcard 2>/dev/null || sudo mkdir -p /sdcard
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
tail -f /dev/null | java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.telverel.stubs.ReceiverStandIn "$@" &
RECEIVER=$!
trap 'kill $RECEIVER 2>/dev/null || true' EXIT
sleep 2
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v 'Robolectric\] WARN'
