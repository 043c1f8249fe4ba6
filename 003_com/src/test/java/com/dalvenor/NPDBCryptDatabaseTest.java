/*
 * Checks that NPDBCrypt can take its key from a database. Each test builds an H2 in-memory
 * database from the private_key.sql resource, stores a key in Base64 under FINANCIAL_KEY, and
 * initialises NPDBCrypt from that connection.
 */
package com.dalvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torverio.dalvenor.NPDBCrypt;
import com.torverio.dalvenor.ProcessException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** NPDBCrypt with its key in the private_key table, made from the shipped schema. */
class NPDBCryptDatabaseTest
{
    private Connection database (String name, byte[] key) throws Exception
    {
        // Each test uses its own database name, so the two in-memory databases never share a
        // private_key table.
        Connection con = DriverManager.getConnection("jdbc:h2:mem:" + name);
        try (InputStream schema = NPDBCrypt.class.getResourceAsStream("/private_key.sql"))
        {
            // The whole schema resource is run as one statement string, decoded with the platform
            // default charset.
            con.createStatement().execute(new String(schema.readAllBytes()));
        }
        PreparedStatement insert = con.prepareStatement(
                        "INSERT INTO private_key (key_nm, key_value) VALUES (?, ?)");
        insert.setString(1, "FINANCIAL_KEY");
        // key_value holds the raw key bytes as Base64 text.
        insert.setString(2, Base64.getEncoder().encodeToString(key));
        insert.executeUpdate();
        return con;
    }

    @Test
    void keyFromTheDatabaseEncryptsAndDecrypts () throws Exception
    {
        // The key is 24 bytes, the length of a triple DES key, so initialize accepts it and
        // encrypt followed by decrypt must round-trip.
        try (Connection con = database("full", "0123456789abcdefghijklmn".getBytes()))
        {
            NPDBCrypt.initialize(con);
            String encrypted = NPDBCrypt.encrypt("Card 4111");
            assertNotEquals("Card 4111", encrypted);
            assertEquals("Card 4111", NPDBCrypt.decrypt(encrypted));
        }
    }

    @Test
    void keyTooShortForTripleDesIsRefused () throws Exception
    {
        // A 10-byte key is shorter than triple DES needs, so initialize must throw
        // ProcessException.
        try (Connection con = database("short", "0123456789".getBytes()))
        {
            assertThrows(ProcessException.class, () -> NPDBCrypt.initialize(con));
        }
    }
}
