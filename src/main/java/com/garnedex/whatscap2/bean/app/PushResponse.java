/*
 * Gives push replies their own type, adding only a serialVersionUID to BasicResponse.
 */
package com.garnedex.whatscap2.bean.app;

import com.garnedex.whatscap2.bean.BasicResponse;

public class PushResponse  extends BasicResponse{
	private static final long serialVersionUID = 1L;
}
