/*
 * Supplies the last fragment that SecurePublicKeyHelper appends before swapping letter case.
 */
package com.fenlelia.test.util;

public class ThirdPartSecureHelper {
	
	public static String returnThirdPart() {
		return "ABCpwYCk+c5bf6jZ9dfpVgDh9cjJfPSek9NSeo1fpFifqKXQ3KWKvmlN"
				+ "Gyn8WyG5C+wVB8ihKVA6wV621FVWidaqab";
	}
}
