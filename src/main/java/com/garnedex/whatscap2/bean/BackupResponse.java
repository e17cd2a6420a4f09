/*
 * Backup reply with a key string that the constructor presets to a fixed default.
 */
package com.garnedex.whatscap2.bean;

public class BackupResponse extends BasicResponse {
	
	public BackupResponse() {
		backupKey = "123456";
	}
	
	public String backupKey;
}
