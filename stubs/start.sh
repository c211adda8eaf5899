#!/usr/bin/env bash
# The start: builds the app and boots it under Robolectric (stubs/start/java/start). Type one JSON
# command per line, e.g. {"cmd": "fiscal_service_info"}; each answer row prints as code<TAB>description.
# BUILD_DIR picks another build folder than target/.
set -e
cd "$(dirname "$0")/.."
build="$(realpath -m "${BUILD_DIR:-target}")"
mvn -q -B -Dbuild.dir="$build" process-test-classes dependency:build-classpath \
    -Dmdep.outputFile="$build/start.classpath" -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/pki/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$build/test-classes:$build/classes:$build/aar/monitor/classes.jar:$(cat "$build/start.classpath")" start.Start
