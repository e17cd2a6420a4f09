/*
 * Key pairing strTM with strEncryptedUserName, both set only through the constructor.
 */
package com.garnedex.whatscap2.bean;

public class ForgetPasswordKeyBean  {
	
	public String strTM;
	public String strEncryptedUserName;
	

	public ForgetPasswordKeyBean(String strTM, String strEncryptedUserName) {
		this.strTM = strTM;
		this.strEncryptedUserName = strEncryptedUserName;
	}
}
