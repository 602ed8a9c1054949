/*
 * Wraps one shared DES cipher for encrypting and decrypting byte buffers. getInstance builds the
 * instance once and calls init, which derives a DES key from a fixed string and selects the
 * DES/ECB/NoPadding transformation. encode and decode zero-pad their input up to whole 8-byte
 * blocks before running the cipher, and return null when anything throws. The static generateKey
 * methods choose a key spec by algorithm name.
 */
package kr.syrivan.zaparay;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretDes128
{
	static SecretDes128     instance    	= null;

	Key						key			= null;
	String					transformation = null;
	Cipher					cipher		= null;

    // Lazily creates and initializes the shared instance.
    public static SecretDes128 getInstance() {
    	// If init fails, the instance is still kept, with a null cipher, so later encode and
    	// decode calls log the exception and return null.
    	if( instance == null ) 
    	{
    		instance = new SecretDes128();
    		instance.init();
    	}
    	
        return instance;
    }

/*
 * @parameters
 *     algorithm : DES, DESede, Blowfish
 */
	public static Key generateKey(String algorithm) throws NoSuchAlgorithmException
	{
		KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
		SecretKey skey = kgen.generateKey();
		return skey;
	}

/*
 * @parameters
 *     algorithm : DES, DESede, Blowfish, etc
 */
	public static Key generateKey(String algorithm, byte[] keyData) throws 
			NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException
	{
		SecretKey key = null;
	
		String upperAlgorithm = algorithm.toUpperCase();
		
		// DESKeySpec uses the first 8 bytes of keyData and throws InvalidKeyException when fewer
		// are given.
		if("DES".equals(upperAlgorithm))
		{
		    KeySpec keySpec = new DESKeySpec(keyData);
		    SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		    key = keyFac.generateSecret(keySpec);
		}
		else if("DESede".equals(upperAlgorithm) || "TripleDES".equals(upperAlgorithm))
		{				
		    KeySpec keySpec = new DESedeKeySpec(keyData);
		    SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		    key = keyFac.generateSecret(keySpec);
		}
		else
		{
			// Any other algorithm name wraps the raw bytes as key material without a key factory.
			key = new SecretKeySpec (keyData, algorithm);
		}

		return key;
	}
	
	public void init()
	{
		try
		{
			key = generateKey("DES", "zaparay!".getBytes());
			transformation = "DES/ECB/NoPadding";
			cipher = Cipher.getInstance(transformation);
		}
		catch (Exception ex)
		{	
			LogUtils.printDebug("DES128 init","Exception : " + ex.toString());		
		}	
	}
	
	public byte[] encode(int size, byte[] senddata)
	{
		byte[] result=null;

		try
		{
			int arrsize = size;
			
			// Pad to a multiple of the 8-byte DES block size
			if ((arrsize%8)>0)
				arrsize = size + (8-((arrsize%8)));
			// Example: size 13 gives 13 % 8 = 5, so arrsize becomes 13 + 3 = 16 and bytes 13 to 15
			// stay zero; NoPadding then accepts the buffer as two whole blocks.
			byte[] buf = new byte[arrsize];
			
			// senddata must hold at least size bytes, otherwise arraycopy throws and the method
			// returns null.
			System.arraycopy(senddata, 0, buf, 0, size);
			
			// The cipher is initialised on every call because encode and decode share it and each
			// switches its mode.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(buf);
		}
		catch (Exception ex)
		{		
			LogUtils.printDebug("DES128 encode","Exception : " + ex.toString());
		}	
		
		
		return result;
	}

	public byte[] decode(int size, byte[] senddata)
	{
		byte[] result=null;

		try
		{
			int arrsize = size;
			
			// Pad to a multiple of the 8-byte DES block size
			if ((arrsize%8)>0)
				arrsize = size + (8-((arrsize%8)));
			byte[] buf = new byte[arrsize];
			
			System.arraycopy(senddata, 0, buf, 0, size);
			
			cipher.init(Cipher.DECRYPT_MODE, key);
			// The output keeps the full padded length, so any zero bytes added before encryption
			// come back at the end.
			result = cipher.doFinal(buf);
		}
		catch (Exception ex)
		{		
			LogUtils.printDebug("DES128 encode","Exception : " + ex.toString());
		}	
		
		
		return result;
	}

}
