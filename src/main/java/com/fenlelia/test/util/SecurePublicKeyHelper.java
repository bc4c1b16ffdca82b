/*
 * Builds a string by joining three fixed fragments, the first two from this class and the last
 * from ThirdPartSecureHelper, then swaps the case of every ASCII letter in its bytes;
 * returnSecurekey turns those bytes back into a String.
 */
package com.fenlelia.test.util;

public class SecurePublicKeyHelper {
	
	private String secureKey;
	private byte[] secureKeyBytes;
	
	
	public SecurePublicKeyHelper() {
		// The order first, second, third is required, since any other order yields a different
		// result.
		secureKey = returnFirstPart() + returnSecondPart() + ThirdPartSecureHelper.returnThirdPart();
		secureKeyBytes = secureKey.getBytes();
		// Swap the case of ASCII letters to restore the key
		for (int i=0; i<secureKeyBytes.length; i++) {

            // Only A-Z and a-z change, so for example 'b' becomes 'B', while digits, '+' and '/'
            // stay as they are.
            if ((secureKeyBytes[i] >= 'A') && (secureKeyBytes[i] <= 'Z')) {
                secureKeyBytes[i] = (byte) ((secureKeyBytes[i] - 'A') + 'a');
            } else if ((secureKeyBytes[i] >= 'a') && (secureKeyBytes[i] <= 'z')) {
                secureKeyBytes[i] = (byte) ((secureKeyBytes[i] - 'a') + 'A');
            }

		}
	}
	
	public String returnSecurekey() {
		return new String(secureKeyBytes);
	}

	public String returnFirstPart() {
		return "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaPS5QYCBVzyhLtB"
				+ "2iedT031FXr6eHhlFHcB116p5sZ+rxM66hAX86eCccsOSSREv3Hobj"
				+ "BQXdhBnX2wf6xy+Cc5QCd+ND4CYaxmGovGHNZuv";
	}
	
	public String returnSecondPart() {
		return "02SQeAV9zNDARJpXgO92m78Zkxj/p4VBGvi8NQ3+LezTyALDD"
				+ "aCX2a3dkqNOmZL/1t/34SEGENUsysS6KlnF1U/CnjTk6S5l/qo"
				+ "ePybg9on1M5YiHdE/QZ2owUy2+bfcEtqfR4Vh/d+fS99jg0h9"
				+ "0Mh";
	}
	

}
