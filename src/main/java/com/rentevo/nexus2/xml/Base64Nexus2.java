/*
 * Static helpers: Base64 with the standard alphabet and padding through java.util.Base64, and the
 * MD5 digest of a string as lowercase hex.
 */
package com.rentevo.nexus2.xml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Base64Nexus2
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
	
	public static byte[] decode(String data)
	{
		return java.util.Base64.getDecoder().decode(data);
	}
	
	public static String calcMD5(String data)
	{
		byte[] digest;
		StringBuilder sb = new StringBuilder();
		
		try
		{
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on platforms with different charsets.
			digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		
		for (int i = 0; i < digest.length; i++)
			sb.append(String.format("%02x", digest[i] & 0xff));
		
		return sb.toString();
	}
}
