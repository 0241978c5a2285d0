#!/usr/bin/env bash
# Starts the app as a user would open it, hosted by Robolectric (AppStart), pointed at the catalog
# stand-in (stubs/catalog, CatalogServer) on a free loopback port; stops the server after.
# Prints each screen that comes up and saves a PNG of it under <build dir>/screens/.
# BUILD_DIR (default target) picks the build directory.
set -euo pipefail
cd "$(dirname "$0")"
build=$(realpath -m "${BUILD_DIR:-target}")
mvn -q -DskipTests -Dbuild.dir="$build" test-compile

log=$(mktemp)
java -cp "$build/test-classes" com.galderia.mahadevmahakalwallpaper.catalog.CatalogServer 0 stubs/catalog/files > >(tee "$log") &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
until url=$(sed -n 's/^catalog stand-in at //p' "$log") && [ -n "$url" ]; do kill -0 $server; sleep 0.2; done

mvn -q test -Dbuild.dir="$build" -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcatalog.url="$url"
