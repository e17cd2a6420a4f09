package com.evnevo.Tools.encrypt;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode with PKCS5 padding; text is UTF-8, cipher text is Base64 (no line breaks). The
 * key bytes are padded with zero bytes to the next AES key size (16, 24 or 32), or cut to 32.
 */
public class AesEcbEncrypt {

	protected SecretKeySpec key = null;

	public void setKey(byte[] bytKey) {
		int intSize = bytKey.length <= 16 ? 16 : bytKey.length <= 24 ? 24 : 32;
		key = new SecretKeySpec(Arrays.copyOf(bytKey, intSize), "AES");
	}

	public String encrypt(String strInput) throws ExcryptException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(strInput.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception ex) {
			throw new ExcryptException(ex);
		}
	}

	public String decrypt(String strInput) throws ExcryptException {
		try {
			return decrypt(strInput, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new ExcryptException(ex);
		}
	}

	public String decrypt(String strInput, String strEncoding) throws ExcryptException, UnsupportedEncodingException {
		byte[] bytPlain;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			bytPlain = cipher.doFinal(Base64.decode(strInput, Base64.DEFAULT));
		} catch (Exception ex) {
			throw new ExcryptException(ex);
		}
		return new String(bytPlain, strEncoding);
	}
}
