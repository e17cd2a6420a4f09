/*
 * Wraps an AES cipher keyed by a base key joined to a minute-resolution timestamp string, so both
 * sides must agree on that timestamp to encrypt and decrypt each other's text. The timestamp is
 * set by a constructor or by regenerateTM, and each change re-runs initEncrypt so the cipher key
 * always matches getTM. isValid checks that the timestamp lies within two hours either side of the
 * current time.
 */
package com.garnedex.whatscap2.util;

import com.evnevo.Tools.encrypt.AesEcbEncrypt;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Encrypter {
	TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
	/**
	 * Formats in the default zone until setTimeZone, the only place that brings it into line with
	 * tz.
	 */
	SimpleDateFormat tmSdf = new SimpleDateFormat("yyMMddHHmm");
	String strBaseKey = "YOUR_BASE_KEY";
	/**
	 * Field initialisers run before each constructor body, which then replaces this value with the
	 * supplied timestamp.
	 */
	String strTM = tmSdf.format(new Date());
	AesEcbEncrypt passwordEncrypt = null;
	
	public Encrypter(String strTM){
		this.strTM = strTM;
		initEncrypt();
	}
	
	public Encrypter(String strBaseKey, String strTM){
		this.strBaseKey = strBaseKey;
		this.strTM = strTM; 
		
		initEncrypt();
	}
	
	private void initEncrypt(){
		passwordEncrypt = new AesEcbEncrypt();
		passwordEncrypt.setKey((strBaseKey + strTM).getBytes());		 
	}
	
	public void regenerateTM(){
		strTM = tmSdf.format(new Date());
		initEncrypt();
	}
	
	public String getTM(){
		return strTM;
	}
	
	public TimeZone getTimeZone(){		
		return tz;
	}
	
	public void setTimeZone(TimeZone tz){
		this.tz = tz;
		tmSdf.setTimeZone(tz);
	}
	
	public boolean isValid(){
		boolean valid = false;
		GregorianCalendar gcLowestTime = new GregorianCalendar(tz);
		gcLowestTime.add(Calendar.HOUR, -2);
		GregorianCalendar gcHighestTime = new GregorianCalendar(tz);
		gcHighestTime.add(Calendar.HOUR, 2);		
		GregorianCalendar gcTM = new GregorianCalendar(tz);
		
		try {
			// A timestamp that cannot be parsed is caught here and leaves valid false.
			gcTM.setTime(tmSdf.parse(strTM));
			if ((!gcTM.before(gcLowestTime)) && (!gcTM.after(gcHighestTime))){
				valid=true;
			}
		} catch (Exception ex) {} 
		
		return valid;
	}
	
	public String encrypt(String input) throws ExcryptException{
		return passwordEncrypt.encrypt(input);
	}
	
	public String decrypt(String input) throws ExcryptException{
		return passwordEncrypt.decrypt(input);
	}
	
	public String decrypt(String input,String encoding) throws ExcryptException, UnsupportedEncodingException{
		return passwordEncrypt.decrypt(input,encoding);
	}
}
