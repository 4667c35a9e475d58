#!/usr/bin/env bash
# Starts the app under Robolectric (see README "Start"): tools/start.sh [--idle <seconds>] [--png <file>] [--tap "<visible text>"] [--type "<hint>=<text>"]...
set -euo pipefail
cd "$(dirname "$0")/.."
props=()
i=0
for arg in "$@"; do
    props+=("-Dstart.arg.$i=$arg")
    i=$((i + 1))
done
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
