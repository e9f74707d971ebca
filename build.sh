#!/bin/bash
# Builds the plug-in and runs its tests inside a real Eclipse workbench (under Xvfb when there is
# no DISPLAY). Usage: ./build.sh [extra maven arguments]
set -euo pipefail
cd "$(dirname "$0")"
# Temurin 25 (x86_64 or aarch64): the platform bundles ask for JavaSE-25
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
export JAVA_HOME
# Tycho 5 needs Maven 3.9.9 or newer: the installed mvn fetches it from Maven Central once
maven_version=3.9.16
maven_home=$HOME/.m2/apache-maven-$maven_version
if [ ! -x "$maven_home/bin/mvn" ]; then
  # run outside the project, whose pom needs Tycho and so the newer Maven
  (cd "$(mktemp -d)" && mvn -B -q -ntp org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.apache.maven:apache-maven:$maven_version:tar.gz:bin -DoutputDirectory="$HOME/.m2")
fi
run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 1280x1024x24")
"${run[@]}" "$maven_home/bin/mvn" -B -ntp clean verify "$@"
