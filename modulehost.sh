#!/usr/bin/env bash
# Names resolve through /etc/hosts alone, so that no library looks up a host outside this machine.
# Starts ModuleHost (the APICloud engine's stand-in) under Robolectric; it reads calls from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests process-test-classes dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=/etc/hosts \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" host.ModuleHost
