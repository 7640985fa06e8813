/*
 * Checked exception the parser throws for unsupported devices and unusable ad data.
 */
package com.jalreza.nativead.video;

public class AdstirNativeVideoParserException extends Exception {

	AdstirNativeVideoParserException(String msg) {
		super(msg);
	}
	
}
