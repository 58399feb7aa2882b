/*
 * Converts between JSON strings and objects using Gson.
 */
package com.melronor.ima.support;

import com.google.gson.Gson;
import com.melronor.ima.util.LogUtils;

public class JSONParser {

	/**
	 * The passed object only supplies its runtime class as the target type. Any failure, including
	 * a null object, is logged and yields null.
	 */
	public static Object parseJSONResponse(Object object, String strResponse) {
		Object objResult = null;
		try {
			Gson gson = new Gson();
			objResult = gson.fromJson(strResponse, object.getClass());
		} catch (Exception e) {
			LogUtils.v("println", e.getLocalizedMessage());
		}

		return objResult;
	}

	public static String convertObjectToJSONString(Object objRequest) {
		Gson gson = new Gson();
		return gson.toJson(objRequest);
	}

}
