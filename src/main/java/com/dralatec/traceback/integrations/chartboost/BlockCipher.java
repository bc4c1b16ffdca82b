package com.dralatec.traceback.integrations.chartboost;

/**
 * Feistel block cipher over two 32-bit words, using four S-box tables.
 */
public final class BlockCipher {

    /** Methods for encrypting or decrypting a block.
     *
     * @param word1
     *  The first word to cipher or decipher.
     * @param word2
     *  The second word to cipher or decipher.
     * @param encrypting
     *  'true' to encrypt or 'false' to decrypt.
     * @param cipheringRounds
     *  The number of rounds to use to hash this block, as determined by the cipher.
     * @param scheduledKey
     *  The cipher's scheduled key to use in determining how to hash the block.
     * @param sboxTables
     *  The current initialized lookup tables. This method does not modify the lookup tables.
     * @param output
     *  An array in which to put the deciphered or enciphered clear or cipher text.
     */
    public static void processBlock(int word1, int word2, boolean encrypting,
                                    int cipheringRounds, int[] scheduledKey,
                                    int[][] sboxTables, int[] output)
    {

        // reverse order of scheduledKey if decrypting
        if (!encrypting) {
            reverseArray(scheduledKey);
        }

        for (int roundIdx = 0; roundIdx < cipheringRounds; roundIdx++) {
            word1 ^= scheduledKey[roundIdx];
            word2 ^= (sboxTables[2][(word1 >>> 8) & 255]
                    ^ (sboxTables[0][word1 >>> 24] + sboxTables[1][(word1 >>> 16) & 255]))
                    + sboxTables[3][word1 & 255];

            // swap words
            int tempWord = word1;
            word1 = word2;
            word2 = tempWord;
        }

        word1 ^= scheduledKey[scheduledKey.length - 2];
        word2 ^= scheduledKey[scheduledKey.length - 1];

        // reverse back scheduledKey
        if (!encrypting){
            reverseArray(scheduledKey);
        }

        // output processed block
        output[0] = word2;
        output[1] = word1;
    }

    /**
     * Reverses array in place.
     */
    private static void reverseArray( int[] array ){
        for( int i = 0; i < array.length / 2; i++ ) {
                int temp = array[i];
                array[i] = array[array.length - i - 1];
                array[array.length - i - 1] = temp;
        }
    }
}
