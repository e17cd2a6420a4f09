/*
 * Login reply with a token and user details; level and totalshare start at zero and
 * socialConnected stays null.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class LoginResponse extends BasicResponse implements Serializable {
	
	public String token = null;
	public String userid = null;
	public String name = null;
	public Integer level = 0;
	public Long totalshare = 0l;
	public Boolean socialConnected;
}
