#!/usr/bin/env bash
# Starts the app as Android does (DriverApplication, then MainActivity) under Robolectric, against the replacements in
# stubs/ (backend, panel, Posnet printer) on this machine, and hands the screen to standard input (stubs/.../DriverStart.kt).
# usage: bash tools/start.sh            (needs aapt and android-framework-res, as the build does)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dkotlin.compiler.daemon=false -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt >&2
# Robolectric finds android-all in the local Maven repository: the one the classpath comes from.
repo=$(tr ':' '\n' <target/test-classpath.txt | sed -n 's#/org/robolectric/android-all/.*##p' | head -n1)
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore pl.raldavik.driver.stubs.DriverStart
