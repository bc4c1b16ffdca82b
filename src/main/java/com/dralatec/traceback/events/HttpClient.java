/*
 * Sends HTTP requests through HttpURLConnection and wraps the response body, status code, status
 * message and elapsed time in a PendingEvent, or returns null when a step throws. The JSON path
 * signs the serialized body with UrlUtils.computeSignature, splices the signature in, may gzip the
 * bytes, writes them and then reads the reply through readResponse. The GET path goes straight to
 * readResponse. Every request method, header, charset name and log text comes from decodeString,
 * which reads the shared keyChars table.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class HttpClient {

    /**
     * Performs a POST request with {@code json} as body to the {@code url} provided. Will
     * gzip the request if it is longer than 256 characters.
     *
     * @param json Body of request
     * @param url  URL of endpoint
     * @return Response information encapsulated in a {@link PendingEvent}
     */
    public static PendingEvent postJson(final JSONObject json, final String url) {
        // Everything sits in one try, so a bad URL, I/O error or signing failure is logged and
        // ends in a null return that callers must check.
        try {
            // Open connection
            final URL urlToRequest = new URL(url);
            final HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod(
                    decodeString(95, (char) 0, 4).intern());
            urlConnection.setRequestProperty(
                    decodeString(99, (char) 35191, 12).intern(),
                    decodeString(111, (char) 28865, 31).intern());
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Both timeouts are 60 * 1000 = 60000 ms, so a stalled connect or a stalled read each
            // fails after one minute and lands in the catch below.
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setReadTimeout(60 * 1000);

            // Get body as string
            final String payloadWithoutSignature = json.toString();
            // The signature is computed over the JSON exactly as serialized, before it is
            // inserted, so it covers the text without the signature itself.
            final String signature = UrlUtils.computeSignature(payloadWithoutSignature);
            // Cuts the text just before its last '}', then appends a decoded fragment, the
            // signature and a second decoded fragment; for {"a":1} the result is {"a":1 followed
            // by those three parts.
            final String bodyPayloadJson = payloadWithoutSignature.substring(0, payloadWithoutSignature.lastIndexOf('}')) +
                    decodeString(167, (char) 0, 7).intern() + signature + decodeString(174, (char) 0, 2).intern();
            final byte[] sendBytes = bodyPayloadJson.getBytes(decodeString(70, (char) 46640, 5).intern());

            // The threshold counts characters of the signed text, not bytes: 256 characters are
            // sent as is, while 257 are compressed.
            boolean shouldGzip = !(bodyPayloadJson.length() <= 256);
            final byte[] bytesToSend;
            if (!shouldGzip) {
                bytesToSend = sendBytes;
            } else {
                // The extra header is set before connect() because HttpURLConnection rejects
                // request properties once connected.
                urlConnection.setRequestProperty(decodeString(75, (char) 3654, 16).intern(),
                        decodeString(91, (char) 15088, 4).intern());
                bytesToSend = gzip(sendBytes);
            }

            // Make request
            final long startTime = UrlUtils.elapsedRealtime();
            DataOutputStream outputStream = null;
            try {
                urlConnection.connect();
                outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.write(bytesToSend);
                outputStream.flush();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Parse response
            final String payload = readResponse(urlConnection);
            final int responseCode = urlConnection.getResponseCode();
            final String responseMessage = urlConnection.getResponseMessage();
            // Only statuses of 400 and above disconnect here; lower statuses leave the connection
            // as it is.
            boolean isErrorCode = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
            if (isErrorCode) {
                urlConnection.disconnect();
            }
            final long finishTime = UrlUtils.elapsedRealtime();
            return new PendingEvent(payload, responseCode, responseMessage, finishTime - startTime);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, (char) 58919, 15).intern(),
                    decodeString(15, (char) 0, 28).intern() + e.getLocalizedMessage(), e);
        }

        return null;
    }

    /**
     * Performs a GET request on the {@code url} provided.
     *
     * @param url URL of endpoint
     * @return Response information encapsulated in a {@link PendingEvent}
     */
    public static PendingEvent get(final String url) {
        // No timeouts or explicit connect here: getInputStream inside readResponse opens the
        // connection implicitly with the default timeouts.
        try {
            final URL urlToRequest = new URL(url);
            final HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod(
                    decodeString(142, (char) 26552, 3).intern());
            // Unlike postJson, the start time precedes the implicit connect, so connection setup
            // is included.
            final long startTime = UrlUtils.elapsedRealtime();
            final String payload = readResponse(urlConnection);
            final int responseCode = urlConnection.getResponseCode();
            final String responseMessage = urlConnection.getResponseMessage();
            boolean isErrorCode = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
            if (isErrorCode) {
                urlConnection.disconnect();
            }
            final long finishTime = UrlUtils.elapsedRealtime();
            return new PendingEvent(payload, responseCode, responseMessage, finishTime - startTime);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, (char) 58919, 15).intern(),
                    decodeString(43, (char) 0, 27).intern() + e.getLocalizedMessage(), e);
        }

        return null;
    }

    /**
     * Reads the response of the {@code urlConnection}.
     *
     * @param urlConnection HTTP connection
     * @return Response of the connection
     */
    private static String readResponse(final HttpURLConnection urlConnection) {
        // readLine strips line terminators and lines are rejoined with '\r', so "a\nb\n" becomes
        // "a\rb" with the final break dropped. The reader uses the platform default charset.
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            final StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (buffer.length() > 0) {
                    buffer.append('\r');
                }
                buffer.append(line);
            }

            return buffer.toString();
        } catch (Exception e) {
            // Failures are logged and fall through to the null return below.
            LogUtils.LogError(decodeString(0, (char) 58919, 15).intern(),
                    decodeString(145, (char) 3931, 22).intern(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Compresses the input provided with gzip.
     *
     * @param input Input to compress
     * @return Compressed input
     */
    private static byte[] gzip(final byte[] input) {
        // gzip.close() must come before toByteArray() because closing writes the gzip trailer; the
        // close in finally repeats it only to release the stream on failure.
        byte[] output = null;
        GZIPOutputStream gzip = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(input);
            gzip.flush();
            gzip.close();
            output = out.toByteArray();
        } catch (Exception e) {
            // Wrapping in RuntimeException still lets postJson's catch log it and return null.
            throw new RuntimeException(e);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception ignored) {
                }
            }
        }

        return output;
    }

    /**
     * Null-safe accessor: a failed request's null result yields a null payload instead of
     * throwing.
     */
    public static String extractPayload(PendingEvent event) {
        if (!(event == null)) {
            return event.getPayload();
        }

        return null;
    }

    /**
     * Mixed into each decoded char as index times keySeed; the long product wraps on overflow and
     * the cast keeps its low 16 bits.
     */
    private static long keySeed = 5700920229467543986L;

    private static char[] keyChars = {};

    // Decodes an obfuscated string stored in keyChars
    private static String decodeString(int x, char y, int len) {
        // Reads keyChars from offset x for len entries, so every call needs x + len no larger than
        // keyChars.length. Each char is keyChars[x + i] XOR (i * keySeed) XOR y.
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = (char) (keyChars[x + i] ^ (i * keySeed) ^ y);
        }
        return new String(result);
    }

}
