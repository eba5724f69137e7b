#!/usr/bin/env bash
# Starts the Kafka broker (kafka_2.13 3.4.1, the jars Maven resolves for 001_melletra) on
# localhost:9092 in the background, and returns when the port answers. Does nothing while it is up.
set -e
cd "$(dirname "$0")/.."
up() { (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; }
if up; then echo "Kafka is already up on localhost:9092"; exit 0; fi
mkdir -p kafka/target
mvn -q -B dependency:build-classpath -pl 001_melletra -Dmdep.includeScope=runtime -Dmdep.outputFile="$PWD/kafka/target/classpath"
CP=$(cat kafka/target/classpath)
if [ ! -f kafka/target/kafka-logs/meta.properties ]; then
	java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
		-c kafka/server.properties > kafka/target/format.log 2>&1
fi
nohup java -cp "$CP" kafka.Kafka kafka/server.properties < /dev/null > kafka/target/server.log 2>&1 &
for i in $(seq 60); do
	if up; then echo "Kafka is up on localhost:9092"; exit 0; fi
	sleep 1
done
echo "Kafka did not start: see kafka/target/server.log" >&2
exit 1
