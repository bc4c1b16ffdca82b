/*
 * Gathers static helpers used elsewhere in the library. They pull query parameters, hosts and
 * regex captures out of URLs, compare version strings, filter JSON objects to a fixed key set,
 * compute an HMAC signature and decrypt AES text. Most string constants are produced on demand by
 * decode, which reads the char table filled once in the static initializer, so that block must run
 * before any helper. Failures are mostly caught and logged through ErrorLogger or LogUtils, and
 * the helper then returns null or a partial result.
 */
package com.dralatec.traceback.events;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    /**
     * Assigned only in the static initializer, after table and key, because a static final field
     * must be set exactly once there.
     */
    private static final String EMPTY_STRING;

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeTask(AsyncTask<Object, Object, Object> task, Object ...params) {
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so executeOnExecutor with
        // the thread pool is used to let this task run in parallel with others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static String getQueryParam(String url, String name) {
        try {
            // One decoded substring is swapped for another before parsing. Any exception,
            // including a null url, is swallowed, so null means either failure or an absent
            // parameter.
            String newUrl = url.replace(decode(0, '\u2ecb', 5).intern(), decode(5, '\u6c0d', 1).intern());

            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(newUrl);
            if (sanitizer.hasParameter(name)) {
                return sanitizer.getValue(name);
            }
        } catch (Exception e) {}

        return null;
    }

    /* splitOn:
    *   Splits the string on splitString and returns every part after the first one,
    *   prefixed with splitString and cut at the first separator.
    */
    public static List<String> splitOn(String url, String splitString){
        List<String> result = new ArrayList<String>();
        try {
            // String.split treats splitString as a regex, while the prefix added back below is the
            // literal splitString. On an exception the error is logged as non-fatal and the parts
            // collected so far are still returned.
            String[] splitArray = url.split(splitString);
            for (int i = 1; i < splitArray.length; ++i) {
                result.add( splitString + splitArray[i].split(decode(6, '\0', 5).intern())[0]);
            }
        } catch (Exception e) {
            ErrorLogger.logError(decode(11, '\0', 21).intern(),
                    decode(32, '\u38a9', 14).intern() + splitString
                            + decode(46, '\0', 15).intern() , e,
                            false);
        }
        return result;
    }

    private static String unwrapUrl(String urlString) {
        // Without the marker there is nothing to search, so the string is returned unchanged.
        if (!urlString.contains(decode(61, '\uec41', 1).intern())) {
            return urlString;
        }
        try {
            String query = urlString.substring(urlString.indexOf(decode(61, '\uec41', 1).intern())+1);

            String[] paramPairs = query.split(decode(5, '\u6c0d', 1).intern());
            // The first parameter whose URL-decoded value starts with either prefix is unwrapped
            // recursively, so nested wrappers are peeled until no value qualifies; otherwise the
            // input comes back as given.
            for (int i = 0, len = paramPairs.length; i < len; ++i) {
                String[] arr = paramPairs[i].split(decode(62, '\0', 1).intern());
                if (arr.length > 1) {
                    String valueStr = URLDecoder.decode(arr[1], decode(63, '\ub458', 5).intern());
                    if (valueStr.startsWith(decode(68, '\0', 7).intern())
                            || valueStr.startsWith(decode(75, '\0', 8).intern())) {
                        return unwrapUrl(valueStr);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(decode(11, '\0', 21).intern(),
                    decode(83, '\u4037', 29).intern() + urlString,
                    e, false);
        }

        return urlString;
    }

    public static int compareVersions(String thisVersion , String otherVersion) {
        // Both strings lose the same regex-matched characters and are split into components the
        // same way, so they are compared component by component.
        String[] trustedVer = thisVersion.replaceAll(decode(112, '\u00c1', 7).intern(), "").split(decode(119, '\u839f', 2).intern());
        String[] testedVer = otherVersion.replaceAll(decode(112, '\u00c1', 7).intern(), "").split(decode(119, '\u839f', 2).intern());
        int k = 0;

        while (k < trustedVer.length && k < testedVer.length && trustedVer[k].equals(testedVer[k])){
            k++;
        }

        // The first differing component decides numerically, giving -1, 0 or 1. If one list runs
        // out first, the longer one is greater: ["1","2"] against ["1","2","3"] stops at k = 2 and
        // returns signum(2 - 3) = -1. A non-numeric differing component makes Integer.valueOf
        // throw NumberFormatException to the caller.
        if (k < trustedVer.length && k < testedVer.length) {
            return Integer.signum(Integer.valueOf(trustedVer[k]).compareTo(Integer.valueOf(testedVer[k])));
        } else {
            return Integer.signum(trustedVer.length - testedVer.length);
        }
    }

    public static long currentTimeMillis() {
        // Wall-clock time; it can jump when the device clock is changed.
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long elapsedRealtime() {
        // Milliseconds since boot, including deep sleep. It only moves forward, which suits
        // measuring intervals.
        return SystemClock.elapsedRealtime();
    }

    public static void removeIgnoredKeys(JSONObject json) {
        // The seven default keys plus two more are removed from json in place; keys that are not
        // present are ignored.
        List<String> ignored = defaultKeys();
        ignored.add(EncodedStrings.encodedText57);
        ignored.add(EncodedStrings.encodedText58);
        for (Iterator<String> iter = ignored.iterator() ; iter.hasNext() ; )  json.remove(iter.next());
    }

    public static JSONObject copyFilteredKeys(JSONObject json) {
        List<String> ignored = defaultKeys();
        ignored.add(EncodedStrings.encodedText57);
        ignored.add(EncodedStrings.encodedText58);
        // The copy holds only the nine keys. json.opt returns null for a missing key, and on
        // Android putting null removes the mapping, so missing keys stay absent from the copy.
        JSONObject copy = new JSONObject();
        for (Iterator<String> iter = ignored.iterator() ; iter.hasNext() ; ) {
            String key = iter.next();
            try {
                copy.put(key, json.opt(key));
            } catch (JSONException e) {

            }
        }
        return copy;
    }

    public static boolean hasNonEmptyValue(JSONObject values) {
        // Only the seven default keys are checked, not the two extra ones; optString yields an
        // empty string for a missing key, which counts as empty.
        List<String> list = defaultKeys();
        for (Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
            String s = values.optString(iter.next());
            if (!TextUtils.isEmpty(s)) {
                return true;
            }
        }

        return false;
    }

    private static List<String> defaultKeys() {
        // A new mutable list is built on every call, so callers can append keys without affecting
        // one another.
        List<String> list = new ArrayList<String>();
        list.add(EncodedStrings.encodedText30);
        list.add(EncodedStrings.encodedText32);
        list.add(EncodedStrings.encodedText34);
        list.add(EncodedStrings.encodedText56);
        list.add(EncodedStrings.encodedText36);
        list.add(EncodedStrings.encodedText38);
        list.add(EncodedStrings.encodedText40);

        return list;
    }

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the preferences file to this app.
        return context.getSharedPreferences(decode(121, '\u8073', 16).intern(),
                Context.MODE_PRIVATE);
    }

    public static String computeSignature(String baseString) {

        int[] indicies = {};

        char[] p = {};
        decode(137, '\u7e24', 6).intern();
        for (int i = 0; i < 21; ++i) {
            if ((int) p[i] % 2 == 0) {
                decode(143, '\0', 7).intern();

                break;
            }
        }

        String p1 = new String(p);

        for (int i = 0; i < 21; ++i) {
            if ((int) p[i] % 3 == 0) {
                decode(150, '\0', 7).intern();

                break;
            }
        }

        String segmentText = SegmentedText.getDefaultText();

        String p2 =  new String(new char[] {});
        p2 = p2 + p1;
        String p3 = EMPTY_STRING + segmentText;

        // The HMAC key is built from substrings of p2 and p3, whose offsets and lengths are read
        // from indicies, some of them through a second lookup in the same array, with one decoded
        // separator in between.
        String key = p2.substring(indicies[indicies[3]], indicies[indicies[3]] + indicies[2]) +
                p2.substring(indicies[indicies[14]], indicies[indicies[14]] + indicies[indicies[16]]) +
                p2.substring(indicies[5] + indicies[indicies[17]], indicies[5] + indicies[indicies[17]] + 4) +
                p2.substring(indicies[indicies[13]], indicies[indicies[13]] + indicies[2]) +
                p2.substring(indicies[indicies[4]], indicies[indicies[4]] + indicies[10]) +
                decode(157, '\uf59f', 1).intern() +
                p3.substring(indicies[7] - (indicies[5] + indicies[indicies[17]]), indicies[7] - (indicies[5] + indicies[indicies[17]]) + indicies[2] - indicies[1]) +
                p3.substring(indicies[indicies[7] - 2], indicies[indicies[7] - 2] + indicies[6] - indicies[5]) +
                p3.substring(indicies[indicies[7] - 2] << 1, (indicies[indicies[7] - 2] << 1) + indicies[16] - indicies[13]) +
                p3.substring(indicies[12] - (indicies[7] - 2), indicies[12] - (indicies[7] - 2) + 1) +
                p3.substring(indicies[12] - (indicies[7] - indicies[6] / 2) - 2, indicies[12] - (indicies[7] - indicies[6] / 2) - 2 + indicies[2])
                ;

        try {
            final Mac mac = Mac.getInstance(new String(new char[] {}));
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(decode(63, '\ub458', 5).intern()), mac.getAlgorithm());
            mac.init(secretKey);

            // Two regex patterns are removed from the base string before signing, so inputs that
            // differ only in those matches get the same signature.
            baseString= baseString.replaceAll(decode(158, '\0', 1).intern(), "");
            baseString = baseString.replaceAll(decode(159, '\0', 1).intern(), "");

            // The digest is computed over the UTF bytes named by the decoded charset and returned
            // Base64-encoded. Any exception is logged and yields null.
            final byte[] digest = mac.doFinal(baseString.getBytes(decode(63, '\ub458', 5).intern()));
            return Base64.encode(digest);
        } catch (Exception e) {
            LogUtils.LogError(decode(11, '\0', 21).intern(),
                    decode(160, '\0', 7).intern() + e.getLocalizedMessage());
        }

        return null;
    }

    public static String decryptAes(String cipherStr, String key, String ivStr, String saltStr) {
        // Decoding happens outside the try, so malformed Base64, or fewer than 16 decoded bytes,
        // throws to the caller. The first 16 bytes are skipped and are not used to build the IV.
        byte[] encr = android.util.Base64.decode(cipherStr.getBytes(), android.util.Base64.DEFAULT);
        byte[] ciphertext = Arrays.copyOfRange(encr, 16, encr.length);

        InputStream in = null;
        StringBuilder out = new StringBuilder();

        try {
            byte[] iv = hexToBytes(ivStr);
            byte[] salt = hexToBytes(saltStr);

            Cipher c = Cipher.getInstance(decode(167, '\u4da8', 20).intern());
            // The password key is derived with 1 iteration and a 256-bit length, using a factory
            // taken from a named provider.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 1, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(decode(187, '\ub0d4', 34).intern(), decode(221, '\0', 2).intern());
            SecretKey secretKey = factory.generateSecret(spec);
            // Only the first getBlockSize() bytes of iv are used, so ivStr must hold at least that
            // many bytes in hex.
            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv, 0 , c.getBlockSize()));

            in = new CipherInputStream(new ByteArrayInputStream(ciphertext), c);
            String encoding = decode(63, '\ub458', 5).intern();
            byte[] buffer = new byte[8192];
            int len = in.read(buffer);

            // The plaintext is read in 8192-byte chunks and each chunk is turned into text
            // separately. On any failure the error is logged and whatever was appended so far is
            // returned, so the result is never null but may be empty or partial.
            while (len >= 0) {
                out.append(new String(buffer, 0, len, encoding));
                len = in.read(buffer);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(decode(11, '\0', 21).intern(),
                    decode(223, '\uacfc', 23).intern(),
                            ex, false);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {}
            }
        }

        return out.toString();
    }

    private static byte[] hexToBytes(String str) {
        int len = str.length();
        // Each pair of hex digits becomes one byte, high nibble first: "0aff" gives {0x0a, (byte)
        // 0xff}. The input needs an even length, or charAt(i+1) throws on the last odd char.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                                 + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }


    public static String extractFirstGroup(String url) {
        if (url == null) {
            return null;
        }

        // The input is fully URL-decoded first, so patterns only ever see decoded text.
        url = decodeRepeatedly(url);

        String[] patterns = {
            decode(246, '\0', 67).intern(),
            decode(313, '\0', 34).intern(),
            decode(347, '\u3f23', 32).intern(),
            decode(379, '\0', 36).intern(),
            decode(415, '\uf6bd', 43).intern()
        };

        // The patterns are tried in order with matches(), which needs the whole string to match,
        // and group 1 of the first match is returned. Each pattern is compiled again on every
        // call.
        for (String s : patterns) {
            Matcher m = Pattern.compile(s).matcher(url);
            if (m.matches()) {
                return m.group(1);
            }
        }

        return null;
    }

    public static String extractGroup(String batchStr) {
        if (batchStr == null) return null;

        batchStr = decodeRepeatedly(batchStr);

        String patternStr = decode(458, '\u078a', 38).intern();
        // As in extractFirstGroup, the whole decoded string must match, and only group 1 is
        // returned.
        Matcher innerMatcher = Pattern.compile(patternStr).matcher(batchStr);

        if (innerMatcher.matches()) {
            return innerMatcher.group(1);
        }

        return null;
    }

    public static String getHost(String url) {
        // Wrapped URLs are unwrapped first, so the host belongs to the innermost target.
        // URI.getHost can still return null, for example for a URI without an authority part.
        url = unwrapUrl(url);
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            // not a valid URI as a whole, retry with the part before the first separator
            try {
                // The first separator checked wins, even if the other one appears earlier in the
                // string. When neither is present, the result is null without logging.
                if (url.contains(decode(5, '\u6c0d', 1).intern())) {
                    return new URI(url.substring(0, url.indexOf(decode(5, '\u6c0d', 1).intern()))).getHost();
                } else if (url.contains(decode(61, '\uec41', 1).intern())) {
                    return new URI(url.substring(0, url.indexOf(decode(61, '\uec41', 1).intern()))).getHost();
                }
            } catch (URISyntaxException e2) {
                LogUtils.LogError(decode(11, '\0', 21).intern(),
                        decode(496, '\u9f6e', 29).intern() + url, e2);
            }
            return null;
        }
    }

    private static String decodeRepeatedly(String url) {
        // Decoding repeats until the text stops changing, so multi-encoded input collapses fully:
        // "%2541" becomes "%41", then "A", and the next pass changes nothing.
        while (true) {
            try {
                String currentStr = URLDecoder.decode(url, decode(63, '\ub458', 5).intern());
                if (currentStr.equals(url)) {
                    return currentStr;
                } else {
                    url = currentStr;
                    continue;
                }
            } catch (Exception ex) {}

            // decoding failed: replace the escaped sequences by hand until nothing changes
            String target = decode(525, '\uf503', 3).intern();
            String replacement = decode(528, '\0', 1).intern();
            String tempStr = url.replace(target, replacement);
            while (!tempStr.equals(url)) {
                url = tempStr;
                tempStr = url.replace(target, replacement);
            }

            target = decode(529, '\0', 3).intern();
            replacement = decode(61, '\uec41', 1).intern();
            tempStr = url.replace(target, replacement);
            while (!tempStr.equals(url)) {
                url = tempStr;
                tempStr = url.replace(target, replacement);
            }

            target = decode(532, '\0', 3).intern();
            replacement = decode(62, '\0', 1).intern();
            tempStr = url.replace(target, replacement);
            while (!tempStr.equals(url)) {
                url = tempStr;
                tempStr = url.replace(target, replacement);
            }

            target = decode(535, '\0', 3).intern();
            replacement = decode(538, '\uc1c4', 1).intern();
            tempStr = url.replace(target, replacement);
            while (!tempStr.equals(url)) {
                url = tempStr;
                tempStr = url.replace(target, replacement);
            }

            return url;
        }
    }

    public static void showErrorDialog(Context context, String message) {
        // Dialogs must be created and shown on the main thread, so the task is posted there
        // instead of running on the caller's thread.
        ThreadPoster.runOnMainThread(new ErrorDialogTask(context, message));
    }

    public static List<String> findAllMatches(String inputString, String patternString) {
        return matchGroups(inputString, patternString, false);
    }

    public static List<String> findAllInArray(String matchStr, JSONArray targetArray) {
        List<String> matches = new ArrayList<String>();
        // Each array element is used as a pattern, and the results are appended in array order. A
        // null targetArray throws here, unlike findFirstInArray. An element that yields an empty
        // pattern matches at every position, so a three-char matchStr adds four empty strings.
        for (int i = 0; 1 == 1; ++i) {
            if (i < targetArray.length()) {
                matches.addAll(matchGroups(matchStr, targetArray.optString(i), false));
            } else {
                break;
            }
        }

        return matches;
    }

    public static String findFirstInArray(String matchStr, JSONArray targetArray) {
        if (targetArray != null) {
            for (int i = 0; i < targetArray.length(); ++i) {
                List<String> list = matchGroups(matchStr, targetArray.optString(i), true);
                // A first capture that is null, from an optional group that did not take part, is
                // treated as no match, and the search moves on to the next pattern.
                String capture = (list.size() > 0) ? list.get(0) : null;
                if (capture != null) {
                    return capture;
                }
            }
        }

        return null;
    }

    private static List<String> matchGroups(String input, String matchStr, boolean firstOnly) {
        List<String> matches = new ArrayList<String>();

        Pattern p = Pattern.compile(matchStr);
        Matcher m = p.matcher(input);
        while (m.find()) {
            // Without groups, the whole match is recorded. With groups, every group of every match
            // is recorded in order, including null for groups that did not take part. firstOnly
            // stops after the first entry added.
            if (m.groupCount() == 0) {
                matches.add(m.group());
                if (firstOnly) return matches;
            } else {
                for (int cp = 1; cp <= m.groupCount(); ++cp) {
                    matches.add(m.group(cp));
                    if (firstOnly) return matches;
                }
            }
        }

        return matches;
    }

    public static String findFirstMatchingValue(String url, JSONArray params) {
        // Parameter names are tried in array order, and the first one present in the URL gives the
        // value.
        for (int i = 0; i < params.length(); ++i) {
            String str = getQueryParam(url, params.optString(i));
            if (str != null) {
                return str;
            }
        }

        return null;
    }

    /**
     * Both are shared by every decode call and set once in the static initializer.
     */
    private static char[] table;
    private static long key;

    // Decodes a string from the character table loaded in the static initializer.
    private static String decode(int start, char mask, int len) {
        char[] data = new char[len];
        for (int i = 0; i < len; ++i) {
            // i * key is a long, and the cast keeps only its low 16 bits, so the mask varies with
            // position. At i = 0 this reduces to table[start] ^ mask. start + len must not exceed
            // 539; the call decode(538, ...) with length 1 reads the last slot.
            data[i] = (char) (table[start + i] ^ i * key ^ mask);
        }
        return new String(data);
    }

    static {
        String reference = "";
        try {
            char[] dst = new char[539];
            // ISO-8859-1 maps each char of reference to one byte, and asCharBuffer joins byte
            // pairs big-endian into chars. Filling 539 chars therefore needs 1078 bytes, or get
            // throws.
            ByteBuffer.wrap(reference.getBytes("ISO-8859-1")).asCharBuffer().get(dst, 0, 539);
            table = dst;
            key = 660262352585751943L;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        EMPTY_STRING = new String(new char[] {});
    }
}
