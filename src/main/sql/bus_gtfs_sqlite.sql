-- Bus, trolley and subway database (assets/bus_gtfs_sqlite.db), small sample data.
-- Tables and columns are those the app's queries name. SQLiteOpenHelper opens it as version
-- DatabaseType.version + 1 (79); the same user_version here leaves the copied file as it is.
PRAGMA user_version = 79;

CREATE TABLE routes (
  route_id TEXT PRIMARY KEY,
  route_short_name TEXT NOT NULL,
  route_long_name TEXT,
  route_type INTEGER NOT NULL
);

INSERT INTO routes VALUES
  ('9', '9', 'Chestnut-Walnut Loop', 3),
  ('21', '21', '30th St-Center City', 3),
  ('42', '42', 'Market St', 3),
  ('15', '15', 'Girard Ave', 0),
  ('101', '101', 'Media-69th St', 0),
  ('MFL', 'MFL', 'Market-Frankford Line', 1),
  ('BSL', 'BSL', 'Broad Street Line', 1),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 1);

-- One row per stop of a route in one direction; the highest stop_sequence is the destination.
CREATE TABLE stops_with_routes (
  route_id TEXT NOT NULL,
  route_short_name TEXT NOT NULL,
  route_long_name TEXT,
  direction_id INTEGER NOT NULL,
  stop_id INTEGER NOT NULL,
  stop_name TEXT NOT NULL,
  stop_lat REAL NOT NULL,
  stop_lon REAL NOT NULL,
  stop_sequence INTEGER NOT NULL
);

INSERT INTO stops_with_routes VALUES
  ('9', '9', 'Chestnut-Walnut Loop', 0, 2001, 'Chestnut St & 5th St', 39.9490, -75.1493, 1),
  ('9', '9', 'Chestnut-Walnut Loop', 0, 2002, 'Chestnut St & 12th St', 39.9503, -75.1603, 2),
  ('9', '9', 'Chestnut-Walnut Loop', 0, 2003, 'Chestnut St & 18th St', 39.9515, -75.1706, 3),
  ('9', '9', 'Chestnut-Walnut Loop', 1, 2004, 'Walnut St & 18th St', 39.9498, -75.1710, 1),
  ('9', '9', 'Chestnut-Walnut Loop', 1, 2005, 'Walnut St & 12th St', 39.9486, -75.1608, 2),
  ('9', '9', 'Chestnut-Walnut Loop', 1, 2006, 'Walnut St & 5th St', 39.9473, -75.1497, 3),
  ('21', '21', '30th St-Center City', 0, 2002, 'Chestnut St & 12th St', 39.9503, -75.1603, 1),
  ('21', '21', '30th St-Center City', 0, 2003, 'Chestnut St & 18th St', 39.9515, -75.1706, 2),
  ('21', '21', '30th St-Center City', 0, 2007, 'Chestnut St & 30th St', 39.9530, -75.1833, 3),
  ('21', '21', '30th St-Center City', 1, 2008, 'Walnut St & 30th St', 39.9514, -75.1837, 1),
  ('21', '21', '30th St-Center City', 1, 2004, 'Walnut St & 18th St', 39.9498, -75.1710, 2),
  ('21', '21', '30th St-Center City', 1, 2005, 'Walnut St & 12th St', 39.9486, -75.1608, 3),
  ('42', '42', 'Market St', 0, 2010, 'Market St & 2nd St', 39.9500, -75.1430, 1),
  ('42', '42', 'Market St', 0, 2011, 'Market St & 8th St', 39.9511, -75.1536, 2),
  ('42', '42', 'Market St', 0, 2012, 'Market St & 15th St', 39.9524, -75.1652, 3),
  ('15', '15', 'Girard Ave', 0, 3001, 'Girard Ave & Frankford Ave', 39.9690, -75.1340, 1),
  ('15', '15', 'Girard Ave', 0, 3002, 'Girard Ave & Broad St', 39.9713, -75.1595, 2),
  ('15', '15', 'Girard Ave', 0, 3003, 'Girard Ave & 33rd St', 39.9745, -75.1880, 3),
  ('15', '15', 'Girard Ave', 1, 3003, 'Girard Ave & 33rd St', 39.9745, -75.1880, 1),
  ('15', '15', 'Girard Ave', 1, 3002, 'Girard Ave & Broad St', 39.9713, -75.1595, 2),
  ('15', '15', 'Girard Ave', 1, 3001, 'Girard Ave & Frankford Ave', 39.9690, -75.1340, 3),
  ('101', '101', 'Media-69th St', 0, 6001, '69th St Transportation Center', 39.9622, -75.2590, 1),
  ('101', '101', 'Media-69th St', 0, 3102, 'Drexel Hill Junction', 39.9466, -75.2925, 2),
  ('101', '101', 'Media-69th St', 0, 3103, 'Media Orange St', 39.9180, -75.3880, 3),
  ('MFL', 'MFL', 'Market-Frankford Line', 0, 4001, '15th St Station', 39.9525, -75.1656, 1),
  ('MFL', 'MFL', 'Market-Frankford Line', 0, 4002, '13th St Station', 39.9526, -75.1619, 2),
  ('MFL', 'MFL', 'Market-Frankford Line', 0, 4003, '11th St Station', 39.9522, -75.1585, 3),
  ('MFL', 'MFL', 'Market-Frankford Line', 0, 4004, '8th St Station', 39.9516, -75.1536, 4),
  ('MFL', 'MFL', 'Market-Frankford Line', 1, 4004, '8th St Station', 39.9516, -75.1536, 1),
  ('MFL', 'MFL', 'Market-Frankford Line', 1, 4003, '11th St Station', 39.9522, -75.1585, 2),
  ('MFL', 'MFL', 'Market-Frankford Line', 1, 4002, '13th St Station', 39.9526, -75.1619, 3),
  ('MFL', 'MFL', 'Market-Frankford Line', 1, 4001, '15th St Station', 39.9525, -75.1656, 4),
  ('BSL', 'BSL', 'Broad Street Line', 0, 5001, 'City Hall Station', 39.9529, -75.1636, 1),
  ('BSL', 'BSL', 'Broad Street Line', 0, 5002, 'Walnut-Locust Station', 39.9489, -75.1645, 2),
  ('BSL', 'BSL', 'Broad Street Line', 0, 5003, 'Lombard-South Station', 39.9445, -75.1655, 3),
  ('BSL', 'BSL', 'Broad Street Line', 1, 5003, 'Lombard-South Station', 39.9445, -75.1655, 1),
  ('BSL', 'BSL', 'Broad Street Line', 1, 5002, 'Walnut-Locust Station', 39.9489, -75.1645, 2),
  ('BSL', 'BSL', 'Broad Street Line', 1, 5001, 'City Hall Station', 39.9529, -75.1636, 3),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 0, 6001, '69th St Transportation Center', 39.9622, -75.2590, 1),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 0, 6002, 'Bryn Mawr Station', 40.0230, -75.3160, 2),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 0, 6003, 'Norristown Transportation Center', 40.1136, -75.3440, 3),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 1, 6003, 'Norristown Transportation Center', 40.1136, -75.3440, 1),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 1, 6002, 'Bryn Mawr Station', 40.0230, -75.3160, 2),
  ('NHSL', 'NHSL', 'Norristown High Speed Line', 1, 6001, '69th St Transportation Center', 39.9622, -75.2590, 3);
