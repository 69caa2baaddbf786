#!/usr/bin/env bash
# Builds the example registry: registry/1.0.0/<app>.war from each folder under sources/. Every
# folder under sources/<app>/jars/ becomes lib/<folder>.jar inside that WAR. Needs the JDK's jar.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf build registry
mkdir -p registry/1.0.0
for app in sources/*/; do
  name=$(basename "$app")
  mkdir -p "build/$name"
  cp -r "$app". "build/$name"
  rm -rf "build/$name/jars"
  mkdir -p "build/$name/lib"
  for jarDir in "$app"jars/*/; do
    jar --create --file "build/$name/lib/$(basename "$jarDir").jar" -C "$jarDir" .
  done
  jar --create --no-manifest --file "registry/1.0.0/$name.war" -C "build/$name" .
done
rm -rf build
echo "registry ready: $(ls registry/1.0.0)"
