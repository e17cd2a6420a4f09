/*
 * Forgot-password reply that adds no fields to BasicResponse.
 */
package com.garnedex.whatscap2.bean;

public class ForgetPasswordResponse extends BasicResponse {
	
}
