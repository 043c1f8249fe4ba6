package com.torverio.dalvenor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encrypts, decrypts and hashes sensitive data
 *    - Triple DES key loaded from the database or built from a keyword
 */ 

public class NPDBCrypt {
	private static final String encrAlgortihm = "DESede";
	private static final String cpTransformation = "DESede/ECB/PKCS5Padding";
	private static SecretKeySpec key = null;
	private static Cipher cp_encrypt = null;
	private static Cipher cp_decrypt = null;	
	private static final String getKeySQLStr = "SELECT key_value FROM private_key WHERE key_nm = 'FINANCIAL_KEY'";
		
	
	// ----------------------------------------------------------------------------
	// Name: initialize
    //
    // Description: initialize the DB encryption process and capture keyword from DB
    //
    // Parameters:
	// 			con: connection to database
	// 
	// Return: none
    // ----------------------------------------------------------------------------	
	
	public static synchronized void initialize(Connection con)
	  throws SQLException, ProcessException {
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    byte[] keyData = null;
	    
	    try {
		  // get the key data from the database
	      stmt = con.prepareStatement(getKeySQLStr);
	      rs = stmt.executeQuery();
	      
	      if (rs.next())
	        keyData = rs.getString(1).getBytes();
	      else
	        throw new ProcessException("No financial_key found in private_key");
	      
	      // set key data to spec
	      if (keyData != null) {
	        keyData = Base64.decodeBase64(keyData);
	        DESedeKeySpec desKey = new DESedeKeySpec(keyData);
	        key = new SecretKeySpec(desKey.getKey(), encrAlgortihm);
	        cp_encrypt = Cipher.getInstance(cpTransformation);
	        cp_decrypt = Cipher.getInstance(cpTransformation);
	      }
	    } catch (Throwable e) {
		    e.printStackTrace();
		    throw new ProcessException("Encountered a problem loading the financial_key", e);
	    } finally {
		    if (rs != null) rs.close();
		    if (stmt != null) stmt.close();
	    }		  
	}
	
	// ----------------------------------------------------------------------------
	// Name: initialize
    //
    // Description: initialize the client's encryption process
    //
    // Parameters:
	// 		keyStr -- String to encode/decode data
	// 		
	// 
	// Return: none
    // ----------------------------------------------------------------------------		
	
	public static synchronized void initialize(String keyStr)
  	throws Throwable
	{
	   if((keyStr == null) || (keyStr.length() == 0))
		   throw new ProcessException("Encryption key must be provided");
	
	   byte[] keyData = new byte[24];
	   byte[] strData = keyStr.getBytes();
	   
	   int stringIndex = 0;
	   int byteIndex = 0;	   
	   // build key data from String
	   while(byteIndex < 24)
	   {
		  keyData[byteIndex++] = strData[stringIndex++];
		  if(stringIndex >= strData.length)
		  	 stringIndex = 0;
	   }
	   
	   DESedeKeySpec desKey = new DESedeKeySpec(keyData);
	   key = new SecretKeySpec(desKey.getKey(), encrAlgortihm);
	   cp_encrypt = Cipher.getInstance(cpTransformation);
	   cp_decrypt = Cipher.getInstance(cpTransformation);
	 }	
		
	// ----------------------------------------------------------------------------
	// Name: encrypt
    //
    // Description: encrypt a string using the keyword
    //
    // Parameters:
	// 		input -- String to encrypt
	// 
	// Return: encrypted string
    // ----------------------------------------------------------------------------	
	
	public static synchronized String encrypt(String input)
	 throws ProcessException {
	try { 
	  if (input == null || input.equals(""))
	    return "";
	  cp_encrypt.init(Cipher.ENCRYPT_MODE, key);
	  byte[] encrData = cp_encrypt.doFinal(input.getBytes());
	  return new String(Base64.encodeBase64(encrData));
	 } catch (Throwable e) {
	    e.printStackTrace();
	    throw new ProcessException("Encountered problem encrypting data", e);
	 }
	}	
	
	// ----------------------------------------------------------------------------
	// Name: decrypt
    //
    // Description: decrypt a string using the keyword
    //
    // Parameters:
	// 		input -- String to decrypt
	// 
	// Return: decrypted string
    // ----------------------------------------------------------------------------	
	
	public static synchronized String decrypt(String input)
	  throws ProcessException {
	 try {
	   if (input == null || input.equals(""))
	      return "";
	   byte[] encrData = Base64.decodeBase64(input.getBytes());
	   cp_decrypt.init(Cipher.DECRYPT_MODE, key);
	   return new String(cp_decrypt.doFinal(encrData));
	   } catch (Throwable e) {
		     e.printStackTrace();
		     throw new ProcessException("Encountered problem decrypting data", e); 
	   }
	}
	
	
	// ----------------------------------------------------------------------------
	// Name: hash
    //
    // Description: hash a string using SHA algorithm and return as Base64
    //
    // Parameters:
	// 		input -- input string
	// 
	// Return: Base64 string of hash data
    // ----------------------------------------------------------------------------	
	public static String hash(String input) {
	  if (input == null)
	    return null;
	  byte[] hashData = DigestUtils.sha(input);
	  return new String(Base64.encodeBase64(hashData));
	}
}
