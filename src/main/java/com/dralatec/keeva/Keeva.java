/*
 * Keeps string values in a private SQLite table under plain-text string keys, encrypting each
 * value with AES in CBC mode before it is written and decrypting it after it is read. The
 * constructor opens or creates the database and its table, then derives both the AES key and the
 * IV from its arguments, so a store reopened with the same package, name and init vector reads
 * back what it wrote. All database access runs under the instance lock, and every call shares the
 * one database handle, key and IV.
 */
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A persistent key-value store on the device, kept in an SQLite database of the given name. Keys
 * are stored as they are ("non-encrypted keys"), so they can be queried; values are stored
 * AES-encrypted with a key derived from the app's package, the store name and the init vector.
 * <p>
 * A query is an SQL {@code LIKE} pattern matched against the keys.
 */
public class Keeva {

    /**
     * Tag of the debug lines and of the decryption error line; the error line is written whether
     * or not debug logging is on.
     */
    private static final String TAG = "Keeva";

    /**
     * Used both in the CREATE statement and in every query; since the table is only created if it
     * does not exist, renaming these does not migrate an existing database.
     */
    private static final String TABLE = "entries";
    private static final String COLUMN_KEY = "entry_key";
    private static final String COLUMN_VALUE = "entry_value";

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA1";
    /**
     * Changing the iteration count or key size derives a different key, after which existing
     * values fail to decrypt and read as null.
     */
    private static final int KEY_ITERATIONS = 1000;
    private static final int KEY_BITS = 256;

    private final SQLiteDatabase database;
    private final SecretKeySpec secretKey;
    /**
     * Built once in the constructor and reused for every value.
     */
    private final IvParameterSpec iv;

    public Keeva(Context context, String name, String initVector) {
        database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        // The key column is the primary key, so each key has at most one row.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " BLOB)");
        try {
            // The 32-byte SHA-256 digest of the init vector is the PBKDF2 salt, and its first 16
            // bytes are the IV.
            byte[] seed = MessageDigest.getInstance("SHA-256").digest(initVector.getBytes(StandardCharsets.UTF_8));
            // AES-CBC needs a 16-byte IV; Arrays.copyOf keeps digest bytes 0 to 15.
            iv = new IvParameterSpec(Arrays.copyOf(seed, 16));
            // The password is the package name followed by the store name, so stores with
            // different names get different keys.
            PBEKeySpec spec = new PBEKeySpec((context.getPackageName() + name).toCharArray(), seed,
                    KEY_ITERATIONS, KEY_BITS);
            secretKey = new SecretKeySpec(
                    SecretKeyFactory.getInstance(KEY_FACTORY).generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            // The final key and IV fields must be set, so construction fails when an algorithm is
            // unavailable.
            throw new IllegalStateException(e);
        }
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "opened " + name);
        }
    }

    /**
     * A null value is stored as a null blob; an existing key is overwritten by SQLite's REPLACE,
     * which deletes the old row and inserts a new one with a new rowid.
     */
    public synchronized void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, encrypt(value));
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "put " + key);
        }
    }

    /**
     * Returns null when the key is absent, when the stored value is null and when decryption
     * fails, so these cases look alike to a caller.
     */
    public synchronized String getForNonEncryptedKey(String key) {
        Cursor cursor = database.query(TABLE, new String[] {COLUMN_VALUE}, COLUMN_KEY + " = ?",
                new String[] {key}, null, null, null);
        try {
            return cursor.moveToFirst() ? decrypt(cursor.getBlob(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized void removeForNonEncryptedKey(String key) {
        database.delete(TABLE, COLUMN_KEY + " = ?", new String[] {key});
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "removed " + key);
        }
    }

    /**
     * @return the number of entries whose key matches the query
     */
    public synchronized int countForNonEncryptedQuery(String query) {
        // The count comes back as a long and is cast to int.
        return (int) DatabaseUtils.queryNumEntries(database, TABLE, COLUMN_KEY + " LIKE ?", new String[] {query});
    }

    /**
     * @return the entries whose key matches the query, by key
     */
    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        // A null limit leaves the query unbounded.
        return queryEntries(query, null);
    }

    /**
     * @return at most {@code limit} entries whose key matches the query, the oldest first
     */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        return queryEntries(query, String.valueOf(limit));
    }

    private synchronized HashMap<String, String> queryEntries(String query, String limit) {
        HashMap<String, String> entries = new HashMap<String, String>();
        // Rows are read in rowid order, so a limit keeps the lowest rowids, though the HashMap
        // does not keep that order; with limit 2 and keys a, b, c put in that order, a and b
        // return, but after a is put again it gets a rowid after c, and b and c return.
        Cursor cursor = database.query(TABLE, new String[] {COLUMN_KEY, COLUMN_VALUE}, COLUMN_KEY + " LIKE ?",
                new String[] {query}, null, null, "rowid", limit);
        try {
            while (cursor.moveToNext()) {
                entries.put(cursor.getString(0), decrypt(cursor.getBlob(1)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes: a 5-byte value
     * becomes 16 bytes, a 16-byte value 32.
     */
    private byte[] encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A Cipher keeps state between calls, so each call gets its own instance.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            return cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A blob written under another key or IV, or a damaged one, fails here and reads as
            // null instead of throwing.
            Log.e(TAG, "cannot decrypt a stored value", e);
            return null;
        }
    }
}
