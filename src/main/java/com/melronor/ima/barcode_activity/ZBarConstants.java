/*
 * Intent extra key names for the scanner; cancelRequest in the scanner activity sets ERROR_INFO.
 */
package com.melronor.ima.barcode_activity;

public interface ZBarConstants {

	String SCAN_MODES = "SCAN_MODES";
	String ERROR_INFO = "ERROR_INFO";
	String SCAN_RESULT = "SCAN_RESULT";
	String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";

}
