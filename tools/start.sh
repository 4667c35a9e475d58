#!/usr/bin/env bash
# Starts the app under Robolectric (see README "Start"): tools/start.sh [-D<setting>=<value>]... [--idle <seconds>] [--png <file>] [--tap "<visible text>"] [--type "<hint>=<text>"] [--service <ACTION>]...
set -euo pipefail
cd "$(dirname "$0")/.."
props=()
i=0
for arg in "$@"; do
    # -D<setting>=<value> (a stand-in's setting, e.g. -Dglasses.image=view.png) goes to the JVM as it is.
    if [[ $arg == -D* ]]; then props+=("$arg"); continue; fi
    props+=("-Dstart.arg.$i=$arg")
    i=$((i + 1))
done
# Native graphics (a real picture in the PNG) needs Robolectric's native runtime, which exists for x86_64 Linux only.
[ "$(uname -m)" = x86_64 ] && props+=("-Drobolectric.graphicsMode=NATIVE")
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
