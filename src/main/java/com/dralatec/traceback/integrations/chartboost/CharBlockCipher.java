package com.dralatec.traceback.integrations.chartboost;

/**
 * Feistel block cipher working on a block of four chars, using the shared cipher tables.
 */
public final class CharBlockCipher {

    /** Methods for encrypting or decrypting a block.
     *
     * @param block
     *  Four chars holding the first and second 32-bit word of the block.
     *  This method modifies this in place.
     * @param scheduledKey
     *  The cipher's scheduled key to use in determining how to hash the block.
     * @param encrypting
     *  'true' to encrypt or 'false' to decrypt.
     * @return output
     *  The two processed words.
     */
    public static int[] encryptBlock(char[] block, int[] scheduledKey, boolean encrypting)
    {

        // set the word values from the contents of the message block array
        int word1 = (block[0]<<16) + block[1];
        int word2 = (block[2]<<16) + block[3];

        // reverse order of scheduledKey for decrypting
        if (!encrypting) {
            reverseArray(scheduledKey);
        }

        for (int roundIdx = 0; roundIdx < 16; roundIdx++) {
            // do a feistel bit of the swapping...
            int tempWord = word1 ^ scheduledKey[roundIdx];
            word1 = word2 ^ feistelRound(tempWord);
            word2 = tempWord;
        }

        int[] result = new int[] {
                word2 ^ scheduledKey[17],
                word1 ^ scheduledKey[16]
            };

        // reverse back scheduledKey
        if (!encrypting) {
            reverseArray(scheduledKey);
        }

        // output processed block
        block[0]=(char)(result[0]>>>16);
        block[1]=(char)result[0];
        block[2]=(char)(result[1]>>>16);
        block[3]=(char)result[1];

        return result;
    }

    private static void reverseArray(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }

    // Feistel round function
    private static int feistelRound(int word) {
        CipherTables t = CipherTables.instance;
        return (t.tables[2][word >>> 8 & 255] ^
               t.tables[0][word >>> 24]      + t.tables[1][word >>> 16 & 255]) +
               t.tables[3][word & 255];
    }
 
}
