#!/usr/bin/env bash
# Starts the app as Android does (DriverApplication, then MainActivity) under Robolectric, against the replacements in
# stubs/ (backend, panel, Posnet printer) on this machine, and hands the screen to standard input (stubs/.../DriverStart.kt).
# usage: bash tools/start.sh [--seed FILE] [--ingest-key KEY] [--backend-port N] [--panel-port N]
#        (the replacements' own options; needs aapt and android-framework-res, as the build does)
set -euo pipefail
# The seed file is taken from where the command was given.
args=() prev=""
for arg in "$@"; do
  if [[ $prev == --seed ]]; then arg=$(realpath "$arg"); fi
  args+=("$arg") prev=$arg
done
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dkotlin.compiler.daemon=false -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt >&2
# Robolectric finds android-all in the local Maven repository: the one the classpath comes from.
repo=$(tr ':' '\n' <target/test-classpath.txt | sed -n 's#/org/robolectric/android-all/.*##p' | head -n1)
# Only an absolute folder: anything else would have Robolectric download android-all into the project tree.
[[ $repo == /* && -d $repo ]] || { echo "android-all is not in an absolute local Maven repository: '$repo'" >&2; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" -Xmx3g \
  -Ddriver.args="$(printf '%s\n' "${args[@]}")" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore pl.raldavik.driver.stubs.DriverStart
