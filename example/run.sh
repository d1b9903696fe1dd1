#!/bin/sh
# Builds the SDK and (through Maven) the stand-in libraries, copies the stand-in keys (stubs/keys) to a fresh
# scratch folder, and runs example/Example.java on them.   Usage: sh example/run.sh
set -eu
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
UKEY_HOME=$(mktemp -d)
export UKEY_HOME
cp -R stubs/keys/. "$UKEY_HOME"
cp="target/classes:stubs/target:$(cat target/classpath.txt)"
mkdir -p target/example
javac -d target/example -cp "$cp" example/Example.java
java -cp "target/example:$cp" Example
rm -rf "$UKEY_HOME"
