#!/usr/bin/env bash
# Runs the in-host tests (src/host-test: the fragment sytaVik.tests, built into target/host-test by
# `mvn package`; this script builds nothing). Starts the host under Xvfb with the fragment in a fresh
# workspace, waits (HOST_TEST_TIMEOUT seconds, default 300), prints each failure and the closing
# line "N passed, N failed"; exits non-zero when a test failed or no result came.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
run=$root/target/host-test-run
results=$run/workspace/host-test-results.txt
[ -f "$root/target/host-test/META-INF/MANIFEST.MF" ] || { echo "test.sh: build first (mvn package)" >&2; exit 1; }

rm -rf "$run"
mkdir -p "$run"
status=0
(unset DISPLAY; HOST_CONFIG=$run/config exec timeout -k 10 "${HOST_TEST_TIMEOUT:-300}" \
  "$here/start.sh" --bundle "$root/target/host-test" "$run/workspace") > "$run/host.log" 2>&1 || status=$?
echo "host ran ${SECONDS}s (exit $status), log: target/host-test-run/host.log"

if [ ! -s "$results" ]; then
  echo "test.sh: the host wrote no results; the end of its log:"
  tail -n 40 "$run/host.log"
  echo "0 passed, 0 failed"
  exit 1
fi
awk '/^FAIL /{show=1} /^PASS /{show=0} show' "$results"
passed=$(grep -c '^PASS ' "$results" || true)
failed=$(grep -c '^FAIL ' "$results" || true)
echo "$passed passed, $failed failed"
[ "$failed" -eq 0 ]
