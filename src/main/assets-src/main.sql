-- The city database: the made-up town Mobotown (see the offline map's streets), shipped as src/main/assets/en/main.sqlite.
-- rm -f src/main/assets/en/main.sqlite && sqlite3 src/main/assets/en/main.sqlite < src/main/assets-src/main.sql
PRAGMA page_size = 1024;
PRAGMA user_version = 1;

-- sqlite 7: newest format (marker author/rating/recommended columns, msa_search, category suggestions)
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (7);

CREATE TABLE map_list_first (map_id INTEGER PRIMARY KEY, map_name TEXT);
INSERT INTO map_list_first VALUES (1, 'Sights'), (2, 'Food and Drink'), (3, 'Services');

-- type_id 4 and 19 are offered as suggestions in an empty search box
CREATE TABLE map_list (map_id INTEGER PRIMARY KEY, map_name TEXT, map_id_first INTEGER, type_id INTEGER);
INSERT INTO map_list VALUES
 (11, 'Museums', 1, 19), (12, 'Churches', 1, 1), (13, 'Parks', 1, 1), (14, 'Landmarks', 1, 1),
 (21, 'Cafes', 2, 4), (22, 'Restaurants', 2, 1),
 (31, 'Hospitals', 3, 1), (32, 'Stations', 3, 1), (33, 'Shops', 3, 1);

-- type 'map': a category, button_id its map_id
CREATE TABLE main_menu (id INTEGER PRIMARY KEY, title TEXT, button_id INTEGER, type TEXT);
INSERT INTO main_menu (title, button_id, type) SELECT map_name, map_id, 'map' FROM map_list ORDER BY map_id;

CREATE TABLE markers (id INTEGER PRIMARY KEY, server_id INTEGER, map_id INTEGER, map_name TEXT, name TEXT,
 address TEXT, latitude REAL, longitude REAL, icon_url TEXT, more_info_url TEXT, favorite INTEGER DEFAULT 0,
 recommended INTEGER DEFAULT 0, user_point INTEGER DEFAULT 0, description TEXT DEFAULT '', author TEXT DEFAULT '',
 descriptionAuthor TEXT DEFAULT '', descriptionUrl TEXT DEFAULT '', website TEXT DEFAULT '', tel_ext TEXT DEFAULT '',
 email TEXT DEFAULT '', opening_hours TEXT DEFAULT '', ratingPlus INTEGER DEFAULT 0, ratingMinus INTEGER DEFAULT 0,
 gallery TEXT DEFAULT '', gallery_author TEXT DEFAULT '');
INSERT INTO markers (id, server_id, map_id, map_name, name, address, latitude, longitude, icon_url, more_info_url, recommended) VALUES
 (1, 1001, 11, 'Museums', 'River Museum', '60 Market Street', 55.747, 37.626, 'http://api.mt.example/img/museum.png', 'http://api.mt.example/more_info/1001.json', 1),
 (2, 1002, 11, 'Museums', 'Town History Museum', '63 Central Avenue', 55.7523, 37.6272, 'http://api.mt.example/img/museum.png', 'http://api.mt.example/more_info/1002.json', 0),
 (3, 1003, 12, 'Churches', 'St. Nicholas Church', '15 Garden Lane', 55.757, 37.608, 'http://api.mt.example/img/church.png', 'http://api.mt.example/more_info/1003.json', 0),
 (4, 1004, 12, 'Churches', 'Chapel of St. Anne', '42 Station Street', 55.7437, 37.6182, 'http://api.mt.example/img/church.png', 'http://api.mt.example/more_info/1004.json', 0),
 (5, 1005, 13, 'Parks', 'Linden Park', '41 Central Avenue', 55.754, 37.618, 'http://api.mt.example/img/park.png', 'http://api.mt.example/more_info/1005.json', 0),
 (6, 1006, 13, 'Parks', 'Swan Pond', '63 Bridge Street', 55.7545, 37.61575, 'http://api.mt.example/img/park.png', 'http://api.mt.example/more_info/1006.json', 0),
 (7, 1007, 13, 'Parks', 'Riverside Gardens', '17 Market Street', 55.7489, 37.6085, 'http://api.mt.example/img/park.png', 'http://api.mt.example/more_info/1007.json', 0),
 (8, 1008, 14, 'Landmarks', 'Town Hall', '53 Church Street', 55.7527, 37.623, 'http://api.mt.example/img/museum.png', 'http://api.mt.example/more_info/1008.json', 0),
 (9, 1009, 14, 'Landmarks', 'Old Bridge', '40 Bridge Street', 55.75, 37.614, 'http://api.mt.example/img/museum.png', 'http://api.mt.example/more_info/1009.json', 0),
 (10, 1010, 21, 'Cafes', 'Cafe Blini', '55 Central Avenue', 55.753, 37.624, 'http://api.mt.example/img/cafe.png', 'http://api.mt.example/more_info/1010.json', 0),
 (11, 1011, 21, 'Cafes', 'Station Coffee', '59 Station Street', 55.7445, 37.6252, 'http://api.mt.example/img/cafe.png', 'http://api.mt.example/more_info/1011.json', 0),
 (12, 1012, 21, 'Cafes', 'Harbour Cafe', '47 Harbour Road', 55.7512, 37.6305, 'http://api.mt.example/img/cafe.png', 'http://api.mt.example/more_info/1012.json', 0),
 (13, 1013, 22, 'Restaurants', 'Mill House Restaurant', '21 Mill Road', 55.7462, 37.6064, 'http://api.mt.example/img/restaurant.png', 'http://api.mt.example/more_info/1013.json', 0),
 (14, 1014, 22, 'Restaurants', 'Garden Grill', '43 Garden Lane', 55.7562, 37.619, 'http://api.mt.example/img/restaurant.png', 'http://api.mt.example/more_info/1014.json', 0),
 (15, 1015, 22, 'Restaurants', 'Silver River Fish House', '36 Harbour Road', 55.7491, 37.6292, 'http://api.mt.example/img/restaurant.png', 'http://api.mt.example/more_info/1015.json', 0),
 (16, 1016, 31, 'Hospitals', 'City Hospital', '21 Harbour Road', 55.746, 37.632, 'http://api.mt.example/img/hospital.png', 'http://api.mt.example/more_info/1016.json', 0),
 (17, 1017, 31, 'Hospitals', 'Southside Clinic', '20 Bridge Street', 55.7457, 37.6117, 'http://api.mt.example/img/hospital.png', 'http://api.mt.example/more_info/1017.json', 0),
 (18, 1018, 32, 'Stations', 'Railway Station', '55 Station Street', 55.7445, 37.6235, 'http://api.mt.example/img/station.png', 'http://api.mt.example/more_info/1018.json', 0),
 (19, 1019, 32, 'Stations', 'Northbank Bus Station', '73 Harbour Road', 55.7563, 37.6304, 'http://api.mt.example/img/station.png', 'http://api.mt.example/more_info/1019.json', 0),
 (20, 1020, 33, 'Shops', 'Market Hall', '33 Market Street', 55.7486, 37.61525, 'http://api.mt.example/img/shop.png', 'http://api.mt.example/more_info/1020.json', 0),
 (21, 1021, 33, 'Shops', 'Bridge Street Books', '24 Bridge Street', 55.7466, 37.6137, 'http://api.mt.example/img/shop.png', 'http://api.mt.example/more_info/1021.json', 0);

CREATE VIRTUAL TABLE markers_fts USING fts4(latitude, longitude, name, server_id);
INSERT INTO markers_fts (docid, latitude, longitude, name, server_id) SELECT id, latitude, longitude, name, server_id FROM markers;

-- msa_search: the lower-case words without the street type, joined ("60 Market Street" -> "60market")
CREATE TABLE addresses (id INTEGER PRIMARY KEY, msa_address TEXT, msa_search TEXT, latitude REAL, longitude REAL);
INSERT INTO addresses (msa_address, latitude, longitude) VALUES
 ('60 Market Street', 55.747, 37.626),
 ('63 Central Avenue', 55.7523, 37.6272),
 ('15 Garden Lane', 55.757, 37.608),
 ('42 Station Street', 55.7437, 37.6182),
 ('41 Central Avenue', 55.754, 37.618),
 ('63 Bridge Street', 55.7545, 37.61575),
 ('17 Market Street', 55.7489, 37.6085),
 ('53 Church Street', 55.7527, 37.623),
 ('40 Bridge Street', 55.75, 37.614),
 ('55 Central Avenue', 55.753, 37.624),
 ('59 Station Street', 55.7445, 37.6252),
 ('47 Harbour Road', 55.7512, 37.6305),
 ('21 Mill Road', 55.7462, 37.6064),
 ('43 Garden Lane', 55.7562, 37.619),
 ('36 Harbour Road', 55.7491, 37.6292),
 ('21 Harbour Road', 55.746, 37.632),
 ('20 Bridge Street', 55.7457, 37.6117),
 ('55 Station Street', 55.7445, 37.6235),
 ('73 Harbour Road', 55.7563, 37.6304),
 ('33 Market Street', 55.7486, 37.61525),
 ('24 Bridge Street', 55.7466, 37.6137),
 ('5 Station Street', 55.7442, 37.604),
 ('18 Station Street', 55.7438, 37.6092),
 ('33 Station Street', 55.7442, 37.6152),
 ('50 Station Street', 55.7438, 37.622),
 ('71 Station Street', 55.7442, 37.6304),
 ('5 Market Street', 55.7482, 37.604),
 ('18 Market Street', 55.7478, 37.6092),
 ('50 Market Street', 55.7478, 37.622),
 ('71 Market Street', 55.7482, 37.6304),
 ('5 Central Avenue', 55.7522, 37.604),
 ('18 Central Avenue', 55.7518, 37.6092),
 ('33 Central Avenue', 55.7522, 37.6152),
 ('50 Central Avenue', 55.7518, 37.622),
 ('71 Central Avenue', 55.7522, 37.6304),
 ('5 Garden Lane', 55.7562, 37.604),
 ('18 Garden Lane', 55.7558, 37.6092),
 ('33 Garden Lane', 55.7562, 37.6152),
 ('50 Garden Lane', 55.7558, 37.622),
 ('71 Garden Lane', 55.7562, 37.6304),
 ('3 Mill Road', 55.7426, 37.6063),
 ('14 Mill Road', 55.7448, 37.6057),
 ('27 Mill Road', 55.7474, 37.6063),
 ('58 Mill Road', 55.7536, 37.6057),
 ('71 Mill Road', 55.7562, 37.6063),
 ('3 Bridge Street', 55.7426, 37.6143),
 ('14 Bridge Street', 55.7448, 37.6137),
 ('27 Bridge Street', 55.7474, 37.6143),
 ('58 Bridge Street', 55.7536, 37.6137),
 ('71 Bridge Street', 55.7562, 37.6143),
 ('3 Church Street', 55.7426, 37.6223),
 ('14 Church Street', 55.7448, 37.6217),
 ('27 Church Street', 55.7474, 37.6223),
 ('58 Church Street', 55.7536, 37.6217),
 ('71 Church Street', 55.7562, 37.6223),
 ('3 Harbour Road', 55.7426, 37.6303),
 ('14 Harbour Road', 55.7448, 37.6297),
 ('27 Harbour Road', 55.7474, 37.6303),
 ('58 Harbour Road', 55.7536, 37.6297),
 ('71 Harbour Road', 55.7562, 37.6303);
UPDATE addresses SET msa_search = replace(replace(replace(replace(replace(lower(msa_address),
 ' street', ''), ' avenue', ''), ' lane', ''), ' road', ''), ' ', '');

-- full text: msa_search holds every word of the address, matched word by word
CREATE VIRTUAL TABLE addresses_fts USING fts4(latitude, longitude, msa_address, msa_search);
INSERT INTO addresses_fts (docid, latitude, longitude, msa_address, msa_search)
 SELECT id, latitude, longitude, msa_address, lower(msa_address) FROM addresses;

VACUUM;
