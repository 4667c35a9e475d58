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
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
