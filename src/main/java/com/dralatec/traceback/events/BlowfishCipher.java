package com.dralatec.traceback.events;

/**
 * Blowfish encryption/decryption of one block held in four chars.
 */
public final class BlowfishCipher {

	public static int[]
	cryptBlock(char[] cipherParam, int[] pArray, boolean encrypting) {
		int left = (cipherParam[0] << 16) + cipherParam[1];
		int right = (cipherParam[2] << 16) + cipherParam[3];

		// If decrypting, reverse P-array
		if (!encrypting) reverseKeys(pArray);

		for (int round = 0; round < 16; round++) {
			left ^= pArray[round];
			right ^= feistelRound(left);

			// Swap left/right
			int temp = left;
			left = right;
			right = temp;
		}

		// Swap again
		int temp = left;
		left = right;
		right = temp;

		// Output whitening with the last two P-array entries
		right ^= pArray[16];
		left ^= pArray[17];

		int[] ecb = new int[]{ left, right };

		// Write back to `char[] cipher`
		cipherParam[0] = (char) (left >>> 16);
		cipherParam[1] = (char) (left);
		cipherParam[2] = (char) (right >>> 16);
		cipherParam[3] = (char) (right);

		// Restore P-array if decrypting
		if (!encrypting) reverseKeys(pArray);

		return ecb;
	}

	private static void
	reverseKeys(int[] pArray) {
		for (int i = 0; i < pArray.length / 2; i++) {
			int tmp = pArray[i];
			pArray[i] = pArray[pArray.length - i - 1];
			pArray[pArray.length - i - 1] = tmp;
		}
	}

	private static int
	feistelRound(int x) {
		int[][] sBoxes = BlowfishTables.INSTANCE.sBoxes;
		int a = sBoxes[0][x >>> 24];
		int b = sBoxes[1][(x >>> 16) & 0xFF];
		int c = sBoxes[2][(x >>> 8) & 0xFF];
		int d = sBoxes[3][x & 0xFF];
		return ((a + b) ^ c) + d;
	}
}
