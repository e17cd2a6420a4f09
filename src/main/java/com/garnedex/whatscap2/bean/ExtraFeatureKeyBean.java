/*
 * Key for an extra feature: its id, optional content and target, and a time string tm. The
 * one-argument constructor stamps tm with the current time as yyMMddHHmm in GMT+8, so keys built
 * within the same minute get the same tm; the other constructors take tm as given.
 */
package com.garnedex.whatscap2.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExtraFeatureKeyBean {
	public ExtraFeatureKeyBean(Long id) {
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		this.id = id;
		tm = tmSDF.format(new Date());
	}
	public ExtraFeatureKeyBean(Long id, String tm) {
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		this.id = id;
		this.tm = tm;
	}
	public ExtraFeatureKeyBean(Long id, String tm, String con, String target) {
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		this.id = id;
		this.tm = tm;
		this.con = con;
		this.target = target;
	}
	public Long id; //ExtraFeature id
	public String target;
	public String tm; //time
	public String con; //content
	
	
	/**
	 * Field initializers run before constructor bodies, so tmSDF already exists when the
	 * constructors set its zone, even though it is declared last.
	 */
	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
}
