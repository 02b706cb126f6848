#!/usr/bin/env python3
"""Writes the OSM XML file named by the first argument: Mobotown, a made-up small town (a grid of named
streets, a river with two bridges, a park with a pond and a footpath, some buildings and named places)
around 55.75 / 37.62."""
import os
import sys
nodes, ways, out = [], [], []
nid = [0]
grid = {}
def node(lat, lon, tags=None):
    nid[0] += 1
    nodes.append((nid[0], lat, lon, tags or {}))
    return nid[0]
def gnode(lat, lon):            # shared node (street crossings)
    k = (round(lat, 6), round(lon, 6))
    if k not in grid:
        grid[k] = node(lat, lon)
    return grid[k]
def way(refs, tags):
    ways.append((1000 + len(ways), refs, tags))
def area(coords, tags):
    refs = [node(a, b) for a, b in coords]
    way(refs + [refs[0]], tags)

EW = [(55.744, "Station Street", "secondary", {}),
      (55.748, "Market Street", "residential", {}),
      (55.752, "Central Avenue", "primary", {}),
      (55.756, "Garden Lane", "residential", {"oneway": "yes"})]   # one-way, drawn west->east
NS = [37.606, 37.614, 37.622, 37.630]
NSN = ["Mill Road", "Bridge Street", "Church Street", "Harbour Road"]
for lat, name, hw, extra in EW:
    refs = [gnode(lat, 37.602)] + [gnode(lat, x) for x in NS] + [gnode(lat, 37.634)]
    way(refs, dict(highway=hw, name=name, **extra))
lats = [55.742] + [e[0] for e in EW] + [55.758]
for lon, name in zip(NS, NSN):
    if lon in (37.614, 37.630):   # these cross the river (at lat 55.750) on a bridge
        south = [gnode(la, lon) for la in lats if la < 55.750]
        north = [gnode(la, lon) for la in lats if la > 55.750]
        b1, b2 = gnode(55.7495, lon), gnode(55.7505, lon)
        way(south + [b1], dict(highway="secondary", name=name))
        way([b1, b2], dict(highway="secondary", name=name, bridge="yes", layer="1"))
        way([b2] + north, dict(highway="secondary", name=name))
    else:                          # these end at the river banks
        way([gnode(la, lon) for la in lats if la < 55.750] + [gnode(55.7492, lon)], dict(highway="residential", name=name))
        way([gnode(55.7508, lon)] + [gnode(la, lon) for la in lats if la > 55.750], dict(highway="residential", name=name))
# footpath diagonally through the park (foot only)
way([gnode(55.752, 37.614), node(55.7535, 37.6175), gnode(55.756, 37.622)], dict(highway="footway", name="Linden Walk"))
# river, west -> east, slightly meandering
river = [node(55.7500 + dy, lon) for lon, dy in
         [(37.598, 0.0004), (37.606, 0.0), (37.614, -0.0002), (37.622, 0.0), (37.630, 0.0003), (37.638, 0.0)]]
way(river, dict(waterway="river", name="Silver River"))
area([(55.7496, 37.598), (55.7496, 37.638), (55.7504, 37.638), (55.7504, 37.598)], dict(natural="water", name="Silver River"))
# park, pond, residential land, buildings
area([(55.7522, 37.6142), (55.7522, 37.6218), (55.7558, 37.6218), (55.7558, 37.6142)], dict(leisure="park", name="Linden Park"))
area([(55.7540, 37.6150), (55.7540, 37.6165), (55.7550, 37.6165), (55.7550, 37.6150)], dict(natural="water", name="Swan Pond"))
area([(55.7442, 37.6062), (55.7442, 37.6138), (55.7478, 37.6138), (55.7478, 37.6062)], dict(landuse="residential"))
area([(55.7524, 37.6225), (55.7524, 37.6235), (55.7530, 37.6235), (55.7530, 37.6225)], dict(building="yes", amenity="townhall", name="Town Hall"))
area([(55.7482, 37.6145), (55.7482, 37.6160), (55.7490, 37.6160), (55.7490, 37.6145)], dict(building="yes", shop="mall", name="Market Hall"))
area([(55.7442, 37.6225), (55.7442, 37.6245), (55.7448, 37.6245), (55.7448, 37.6225)], dict(building="yes", name="Railway Station"))
# named places / POIs
node(55.7500, 37.6200, {"place": "town", "name": "Mobotown"})
node(55.7545, 37.6300, {"place": "suburb", "name": "Northbank"})
node(55.7455, 37.6100, {"place": "suburb", "name": "Southside"})
node(55.7530, 37.6240, {"amenity": "cafe", "name": "Cafe Blini"})
node(55.7470, 37.6260, {"tourism": "museum", "name": "River Museum"})
node(55.7460, 37.6320, {"amenity": "hospital", "name": "City Hospital"})
node(55.7570, 37.6080, {"amenity": "place_of_worship", "religion": "christian", "name": "St. Nicholas Church"})

def esc(s): return s.replace("&", "&amp;").replace('"', "&quot;").replace("<", "&lt;")
meta = 'version="1" timestamp="2016-01-01T00:00:00Z" changeset="1" uid="1" user="gen" visible="true"'
out.append('<?xml version="1.0" encoding="UTF-8"?>')
out.append('<osm version="0.6" generator="mkosm.py">')
out.append(' <bounds minlat="55.740" minlon="37.596" maxlat="55.760" maxlon="37.640"/>')
for i, la, lo, t in nodes:
    if t:
        out.append(f' <node id="{i}" {meta} lat="{la:.7f}" lon="{lo:.7f}">')
        out += [f'  <tag k="{k}" v="{esc(v)}"/>' for k, v in t.items()]
        out.append(' </node>')
    else:
        out.append(f' <node id="{i}" {meta} lat="{la:.7f}" lon="{lo:.7f}"/>')
for i, refs, t in ways:
    out.append(f' <way id="{i}" {meta}>')
    out += [f'  <nd ref="{r}"/>' for r in refs]
    out += [f'  <tag k="{k}" v="{esc(v)}"/>' for k, v in t.items()]
    out.append(' </way>')
out.append('</osm>')
os.makedirs(os.path.dirname(os.path.abspath(sys.argv[1])), exist_ok=True)
open(sys.argv[1], "w").write("\n".join(out) + "\n")
print(len(nodes), "nodes", len(ways), "ways")
