-- Key table read by NPDBCrypt.initialize(Connection): key_value holds the Base64 of a 24-byte Triple DES key.
CREATE TABLE private_key (
  key_nm VARCHAR(64) NOT NULL PRIMARY KEY,
  key_value VARCHAR(256) NOT NULL
);
