#!/usr/bin/env bash
# The start: builds the app and boots it under Robolectric (stubs/start/java/start). Type one JSON
# command per line, e.g. {"cmd": "fiscal_service_info"}; each answer row prints as code<TAB>description.
set -e
cd "$(dirname "$0")/.."
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/pki/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/start.classpath)" start.Start
