/*
 * Static helpers that turn strings into numbers with fallback defaults, trim and normalise blank
 * strings, convert between delimited text, maps, vectors and arrays, and decode image files at a
 * reduced size. The text and map helpers share the trim rules of stringClean, stringRefill and
 * stringRepure, so keys and values come back trimmed, and blank values become empty or null
 * depending on which helper runs. The two bitmap helpers work as a pair:
 * decodeSampledBitmapFromResource reads the image bounds first, asks calculateInSampleSize for a
 * power-of-two factor, then decodes the pixels.
 */
package com.garnedex.whatscap2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommonUtil {	
	
	/**
	 * Returns strDef for null or "" only; a whitespace-only string such as "  " is returned
	 * unchanged.
	 */
	public static String checkStringNull(String strData,String strDef){
		if (strData != null){
			if (strData.equals("")){
				strData = strDef;
			}
		}else{
			strData = strDef;
		}
		return strData; 
	}
	/**
	 * Any parse failure, including null, text with spaces or an out-of-range number, leaves intDef
	 * as the result.
	 */
	public static int parseInt(String strData,int intDef){
		try {
			intDef = Integer.parseInt(strData);
		}catch (Exception e) {}
		return intDef;
	}
	
	public static long parseLong(String strData,long intDef){
		try {
			intDef = Long.parseLong(strData);
		}catch (Exception e) {}
		return intDef;
	}
	
	public static float parseFloat(String strData,float ftDef){
		try {
			ftDef = Float.parseFloat(strData);
		}catch (Exception e) {}
		return ftDef;
	}
	
	/**
	 * Truncates toward negative infinity to a step of 1/ftBasePoint: "3.147" with 100 gives
	 * floor(314.7)/100 = 3.14, while "-3.147" gives -315/100 = -3.15. A base of 0 throws nothing
	 * and yields NaN (0/0.0).
	 */
	public static float parseFloat(String strData,float ftDef,float ftBasePoint){		
		try {
			ftDef = Float.parseFloat(strData);
			ftDef = (float)(Math.floor(ftDef * ftBasePoint) / ((double)ftBasePoint));
		}catch (Exception e) {}
		return ftDef;
	}
	
	public static double parseDouble(String strData,double ftDef){
		try {
			ftDef = Double.parseDouble(strData);
		}catch (Exception e) {}
		return ftDef;
	}
	
	
	public static String vector2String(Vector input,String delim){
		StringBuffer result = new StringBuffer();
		Iterator inputIterator = input.iterator();
		while (inputIterator.hasNext()){
			Object element = inputIterator.next();
		    // The delimiter is added only once something has been written, so leading empty
		    // elements vanish: ["", "a"] gives "a", while ["a", "", "b"] with "," gives "a,,b".
		    if (result.length() != 0) result.append(delim);
		    if (element instanceof String){
		    	String str = (String) element;
		    	result.append(str);
		    }else{
		    	result.append(element);
		    }
		}
		return result.toString();
	}
	public static Vector token2Vector(String inputString,String delim){
		// StringTokenizer treats delim as a set of single characters and skips empty tokens, so
		// "a, b,,c" with "," gives [a, b, c] after trimming.
		StringTokenizer st = new StringTokenizer(inputString, delim);
		Vector<String> result= new Vector<String>();
		while(st.hasMoreTokens()){
			result.add(stringClean(st.nextToken()));
		}
		return result;
	}
	public static List<String> token2ListArray(String inputString,String delim){
		StringTokenizer st = new StringTokenizer(inputString, delim);
		List<String> result= new ArrayList<String>();
		while(st.hasMoreTokens()){
			result.add(stringClean(st.nextToken()));
		}
		return result;
	}
	public static Map text2Map(String text,String delim){
		if (text==null){
			return new HashMap();
		}else{ 
			// delim is a regular expression, hence the escaped pipe for the default.
			if (delim==null) delim = "\\|"; 
			Map result = new HashMap();
		    String[] arrayText =  text.split(delim);
		    // Elements alternate key, value; an odd trailing element is dropped, so "a|1|b|2|c"
		    // gives {a=1, b=2}, and a repeated key keeps its last value.
		    for (int i=0; i<(arrayText.length/2); i++) {
		      String key = arrayText[i*2];
		      String value = arrayText[i*2+1];
		      result.put(key,value);
		    }
			return result;
		}
	}
	public static Map text2Map(String text,String equalDelim,String breakDelim){
		if (text==null){
			return new HashMap();
		}else if (text.equals("")){
			return new HashMap();
		}else{ 
			if (breakDelim==null) breakDelim=";"; 
			if (equalDelim==null) equalDelim="="; 
			Map result = new HashMap();
		    // Both delimiters are regular expressions, and split drops trailing empty strings, so
		    // "k=" splits into just ["k"].
		    String[] arrayText =  text.split(breakDelim);
		    for (int i=0; i<arrayText.length; i++) {
		      String[] field = arrayText[i].split(equalDelim);
		      if(field.length==2){
			      String key = stringRefill(field[0]);
			      String value = stringRefill(field[1]);
			      result.put(key,value);
		      }else if (field.length > 2){
			      String key = stringRefill(field[0]);
			      String value = field[1];
			      for (int j=2; j<field.length; j++) {
			    	  value = value + equalDelim + field[j]; 
			      }
			      value = stringRefill(value);
			      result.put(key,value);
		      }else {
		    	  // Segments with no separator, including "k=", are kept raw and untrimmed under
		    	  // "default" plus their index: "x;y=1" gives {default0=x, y=1}.
		    	  result.put("default" + i,arrayText[i]);
		      }
		    }
			return result;
		}
	}
	/**
	 * Writes pairs in the map's key iteration order, joined as key equalDelim value and separated
	 * by breakDelim; an empty map gives "".
	 */
	public static String Map2Text(Map inputMap,String equalDelim,String breakDelim){
		String result = "";
		boolean started = false;
		Iterator inputIterator =  inputMap.keySet().iterator();
		while(inputIterator.hasNext()){
			Object key = inputIterator.next();
			String strKey = (String)((key instanceof String)? key : key.toString());
			Object value = inputMap.get(key);
			String strValue = (String)((value instanceof String) ? value : value.toString());
			if(started){ 
				result = result + breakDelim + strKey + equalDelim + strValue;
			}else{
				result = result + strKey + equalDelim + strValue;
				started = true;
			}
		}
		return result;
	}	
	/**
	 * Keys and values of both maps must be Strings. A key in both maps keeps both values joined by
	 * ", ": {a=1} merged with {a=2, b=3} gives {a="1, 2", b=3}.
	 */
	public static Map mapMerge(Map map1,Map map2){
		Map result = new HashMap();
		Iterator iterator = map1.keySet().iterator();
		while (iterator.hasNext()){
			String key = (String)iterator.next();
			String value = (String)map1.get(key);
			result.put(key,value);
		}
		iterator =  map2.keySet().iterator();
		while (iterator.hasNext()){
			String key = (String)iterator.next();
			String value = (String)map2.get(key);
			if (result.containsKey(key)){
				value = (String)result.get(key) + ", " + value;
			}
			result.put(key,value);
		} 
		return result;
	}
	/**
	 * Every key is kept; values that are null or blank after trimming become null through
	 * stringRepure.
	 */
	public static Map mapRepure(Map inpMap){
		HashMap result = new HashMap();
		Iterator iterator = inpMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			String value = (String)inpMap.get(key);
			value = stringRepure(value);
			result.put(key,value);
		}
		return result;
	}
	/**
	 * Unlike mapRepure, entries whose value is null or blank after trimming are left out.
	 */
	public static Map mapRepureEx(Map inpMap){
		HashMap result = new HashMap();
		Iterator iterator = inpMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			String value = (String)inpMap.get(key);
			value = stringRepure(value);
			if (value!= null){ 
				result.put(key,value);
			}
		}
		return result;
	}
	/**
	 * Returns the trimmed string, or null when it trims to "" or when inpStr is null, because the
	 * NullPointerException from stringClean is caught.
	 */
	public static String stringRepure(String inpStr){
		String result = null; 
		try{
			String cleaned = stringClean(inpStr);
			if (!cleaned.equals("") || cleaned.equalsIgnoreCase("null")){
				result = cleaned;
			} 
		}catch(Exception e){}	
		return result;
	}
	/**
	 * cleaned is set to "" before inpStr is touched, so a null input returns "" once the exception
	 * is caught; "  " also ends as "" after trimming.
	 */
	public static String stringRefill(String inpStr){
		String cleaned = null; 
		try{
			cleaned = "";
			if (!inpStr.equals("") || inpStr.equalsIgnoreCase("null")){
				cleaned = stringClean(inpStr);
			} 
		}catch(Exception e){}	
		return cleaned;
	}
	/**
	 * Throws NullPointerException on null; the list and tokenizer helpers call this without
	 * catching it.
	 */
	public static String stringClean(String inpStr){
		return(inpStr.trim());
	}
	public static Vector map2KeyVector(Map inputMap){
		Vector result = new Vector();
		Iterator inputIterator =  inputMap.keySet().iterator();
		while(inputIterator.hasNext()){
			Object key = inputIterator.next(); 
			result.add(key);
		}
		return result;
	}
	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	public static String[] vector2Array(Vector inputVector){    
	    Iterator iterator = inputVector.iterator();
	    String[] result = new String[inputVector.size()];
	    int index = 0;
	    while (iterator.hasNext()) {
	    	result[index] = (String)iterator.next(); 
	    	index++;
	    }	    
	    return result;
	}
	/**
	 * Consumes the iterator; it is exhausted on return.
	 */
	public static Vector iterator2Vector(Iterator inputIterator){
		Vector result = new Vector();		
		while(inputIterator.hasNext()){
			result.add(inputIterator.next());
		} 
		return result;
	}
	public static Vector mapValues2Vector(Map inputMap){
		Vector result = new Vector();
		Iterator inputIterator =  inputMap.keySet().iterator();
		while(inputIterator.hasNext()){
			Object key = inputIterator.next(); 
			result.add(inputMap.get(key));
		}
		return result;		
	}
	
	/**
	 * Needs outWidth and outHeight already filled by a bounds-only decode. Doubles the factor
	 * while both halved dimensions still exceed the request, so the decoded image stays at least
	 * the requested size: 4000x3000 against 1000x750 gives 2000/1 > 1000 and 1500/1 > 750, hence
	 * 2, then 2000/2 = 1000 stops the loop.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    if (height > reqHeight || width > reqWidth) {	

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(File f,int reqWidth,int reqHeight){
		Bitmap bmp = null;		
		
		if(f!=null && f.exists()){
			final BitmapFactory.Options options = new BitmapFactory.Options();
		    // This first pass reads only the dimensions into options and produces no pixels.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(f.getAbsolutePath(), options);		    
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Must be reset, or the second decode would also return only bounds and no bitmap.
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(f.getAbsolutePath(),options);

		}
		// Null when f is null, the file does not exist, or BitmapFactory cannot decode it.
		return bmp;
	}
}
