#!/bin/sh
# Remakes src/main/assets/offlineMap552-v3.zip: mkosm.py writes the town's OSM XML, Generate turns it into the
# mapsforge map and the GraphHopper graph and zips them.
set -e
cd "$(dirname "$0")"
python3 mkosm.py target/town.osm
mvn -q compile exec:java
