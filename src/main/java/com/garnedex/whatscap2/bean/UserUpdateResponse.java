/*
 * Gives user-update replies their own type, adding nothing to BasicResponse.
 */
package com.garnedex.whatscap2.bean;

public class UserUpdateResponse extends BasicResponse {
}
