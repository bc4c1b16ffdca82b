/*
 * Calls a named function inside a JavaScript context whose own name and value are resolved lazily
 * through a JsBridge. callFunction posts work to the bridge's main thread. The first time, it
 * evaluates the stored source, parses the JSON result into name and value, marks the context done,
 * and then invokes name plus a separator plus the function name with the given arguments. Once
 * done is set, later calls skip evaluation and invoke directly. Errors go to the caller's
 * JsCallback with a prefix. Static counter and index are stepped by toString, callFunction and the
 * string decoder.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsContextImpl implements JsContext
{

	/** Fields **/
	private JsBridge owner;
	/**
	 * Script that is evaluated to resolve name and value; it is evaluated again on every call
	 * until one parse succeeds.
	 */
	String source;
	String name;
	String value;
	/**
	 * Set only after a JSON result parses, so a failed or erroring evaluation leaves it false and
	 * the next callFunction retries.
	 */
	boolean done;

	/* Constructor */
	public JsContextImpl(JsBridge owner, String source)
	{
		this.owner = owner;
		this.source = source;
	}

	/**
	 * Joins name and value between decoded separators; if they are still unresolved, StringBuilder
	 * appends them as "null".
	 */
	@Override
	public final String toString()
	{
		String text = new StringBuilder()
				.append(decode('\0', 0, "", "\0\0\0\0", "").intern())
				.append(name)
				.append(decode('\ub4fe', -788552908, "", "\0\0\0\0", "").intern())
				.append(value)
				.append(decode('\u4484', -1264447677, "", "\0\0\0\0", "").intern())
				.toString();
		// Counter plus 69, taken modulo 128, keeps index in the range 0..127.
		int step = counter + 69;
		index = step % 128;
		int parity = step % 2;
		return text;
	}

	/**
	 * Returns before the function runs, because all real work is queued on the bridge's main
	 * thread; the bridge is read into a final local so the queued task uses the instance seen at
	 * call time.
	 */
	@Override
	public final void callFunction(final JsCallback callback, final String functionName,
			final Object... args)
	{
		int step = counter + 29;
		index = step % 128;
		final JsBridge bridge;
		if ((step % 2 == 0 ? 0 : 1) != 1) {
			bridge = owner;
			try {
				((JsContextImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
			if (bridge == null) {
				return;
			}
		} else {
			bridge = owner;
			if (bridge == null) {
				return;
			}
		}
		// Runs on the main thread, so the reads and writes of done, name and value happen there.
		bridge.runOnMainThread(new SafeRunnable() {
			private int posA;
			private int posB = 1;
			private short[] shortTable;
			private byte[] byteTable = {0};
			private int offsetBase = 1273729426;
			private int sliceLength = 5;
			private int keyOffset = -1542189097;

			// Either starts an evaluation of source and defers the call to its callback, or, once
			// done is set, invokes the function at once.
			@Override
			public final void safeRun() {
				int step = posB + 103;
				posA = step % 128;
				// Resolves the context name and value first unless they are already known.
				runCall: {
					if ((step % 2 != 0 ? 41 : 0) != 41) {
						if (done) {
							break runCall;
						}
					} else {
						boolean isDone = done;
						try {
							int trap = 62 / 0;
						} catch (Throwable e) {
							throw e;
						}
						if (isDone) {
							break runCall;
						}
					}
					// Receives the evaluation result; only this callback sets name, value and
					// done, then it makes the deferred call.
					JsCallback jsCallback = new JsCallback() {
						private long key = 2731559356031265558L;
						private int indexA = 1;
						private int indexB;

						@Override
						public final void onResult(String result) {
							// A result that is not a JSON object throws JSONException; the raw
							// result then goes to onError with a prefix, and neither done nor the
							// function call happens.
							try {
								JSONObject jsonObject = new JSONObject(result);
								// optString yields an empty string for a missing key, so a JSON
								// object without these keys still sets done.
								name = jsonObject.optString(decode("").intern());
								value = jsonObject.optString(decode("").intern());
								done = true;
							} catch (JSONException e) {
								callback.onError(new StringBuilder()
										.append(decode("").intern())
										.append(result).toString());
								return;
							}
							// The target is name, then a decoded separator, then functionName,
							// with the original args passed through.
							bridge.invokeJs(callback,
									new StringBuilder().append(name).append(decode("").intern())
									.append(functionName).toString(), args);
							int next = indexB + 63;
							indexA = next % 128;
							if ((next % 2 == 0 ? 33 : 38) != 33) {
								return;
							}
							try {
								int trap = 8 / 0;
								return;
							} catch (Throwable e) {
								throw e;
							}
						}

						@Override
						public final void onError(String error) {
							// Evaluation errors are forwarded with a prefix, and done stays false.
							callback.onError(new StringBuilder()
									.append(decode("").intern())
									.append(error).toString());
							int next = indexA + 17;
							indexB = next % 128;
							if ((next % 2 != 0 ? 87 : 69) != 69) {
								try {
									int trap = 80 / 0;
									return;
								} catch (Throwable e) {
									throw e;
								}
							}
						}

						/** Decode strings **/
						private String decode(String s) {
							char[] chars = null;
							if ((s != null ? 79 : 22) != 22) {
								int next = indexB + 121;
								indexA = next % 128;
								int parity = next % 2;
								chars = s.toCharArray();
							}
							// The first char is a seed and the output is one char shorter; each
							// later char at pos is XORed with pos*seed and key, so a 4-char input
							// gives 3 chars and the char at pos 2 uses 2*seed.
							char seed = chars[0];
							char[] result = new char[chars.length - 1];
							int pos = 1;
							while ((pos < chars.length ? 1 : 0) != 0) {
								int next = indexA + 53;
								indexB = next % 128;
								int parity = next % 2;
								result[pos - 1] = (char) (int) (chars[pos] ^ pos * seed ^ key);
								pos++;
								int after = indexA + 69;
								indexB = after % 128;
								int afterParity = after % 2;
							}
							return new String(result);
						}
					};
					// The evaluation is itself queued on the main thread, so jsCallback runs after
					// this safeRun returns.
					bridge.runOnMainThread(new JsEvalTask(bridge, source, jsCallback));
					int next = posB + 27;
					posA = next % 128;
					int parity = next % 2;
					return;
				}
				// Fast path once resolved; it builds the same target string as the callback does.
				bridge.invokeJs(callback,
						new StringBuilder().append(name)
						.append(decode((short) -74, (byte) -52, -4, -1273729380, 1542189097).intern())
						.append(functionName).toString(),
						args);
			}

			/** Decode strings **/
			private String decode(short s, byte b, int offset, int start, int tableIndex) {
				// Builds a string from a starting char (start + offsetBase) followed by length-1
				// chars, each found by adding a transformed table entry to the previous char.
				StringBuilder builder = new StringBuilder();
				// For example, offset 2 with sliceLength 5 gives length 7: the seed char plus six
				// derived chars.
				int length = offset + sliceLength;
				int extra = 0;
				int count = 1;
				int fromTable;
				if ((length == -1 ? 29 : 89) != 29) {
					fromTable = 0;
				} else {
					int next = posA + 3;
					posB = next % 128;
					int parity = next % 2;
					fromTable = 1;
				}
				// The length is read from the table when the given offset yields -1.
				if ((fromTable != 0 ? 75 : 3) != 3) {
					if (byteTable != null) {
						length = (byte) (byteTable[keyOffset + tableIndex] + sliceLength);
					} else {
						length = (short) (shortTable[keyOffset + tableIndex] + sliceLength);
					}
				}
				// A length of zero or less produces an empty string.
				if ((length > 0 ? 0 : 1) != 1) {
					int next = posB + 121;
					posA = next % 128;
					int startIndex;
					// The table start position depends on the parity of the stepped counter, and
					// table-derived lengths shift it by one.
					if (next % 2 != 0) {
						startIndex = (tableIndex - length) / 2 + keyOffset;
						if (fromTable != 0) {
							extra = 1;
						}
					} else {
						startIndex = tableIndex + length - 2 + keyOffset;
						if (fromTable != 0) {
							extra = 1;
						}
					}
					int pos = startIndex + extra;
					char c = (char) (start + offsetBase);
					builder.append(c);
					for (; count < length; count++) {
						int loopStep = posA + 5;
						posB = loopStep % 128;
						int loopParity = loopStep % 2;
						int nextPos;
						if (byteTable != null) {
							nextPos = pos - 1;
							// Each step adds (entry + s) XOR b to the running char and moves pos
							// one entry back.
							c += (byte) (byteTable[pos] + s) ^ b;
						} else {
							nextPos = pos - 1;
							c += (short) (shortTable[pos] + s) ^ b;
							int after = posB + 101;
							posA = after % 128;
							int afterParity = after % 2;
						}
						pos = nextPos;
						builder.append(c);
					}
				}
				return builder.toString();
			}
		});
		int next = counter + 25;
		index = next % 128;
		int parity = next % 2;
	}

	/**
	 * Produces a string the same length as text by XORing each char with a rotating key char and
	 * with three static keys.
	 */
	private static String decode(char mask, int shift, String keyText, String stateText, String text) {
		int step = index + 41;
		counter = step % 128;
		char[] textChars = null;
		if (step % 2 != 0) {
			try {
				((JsContextImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
			if (text != null) {
				textChars = text.toCharArray();
			}
		} else if (text != null) {
			textChars = text.toCharArray();
		}
		char[] stateChars = null;
		if (stateText != null) {
			int next = counter + 71;
			index = next % 128;
			int parity = next % 2;
			stateChars = stateText.toCharArray();
			int after = counter + 21;
			index = after % 128;
			int afterParity = after % 2;
		}
		int pos = 0;
		char[] keyChars = null;
		if ((keyText != null ? 1 : 0) != 0) {
			int next = index + 77;
			counter = next % 128;
			if ((next % 2 != 0 ? 0 : 1) != 1) {
				keyChars = keyText.toCharArray();
				try {
					int trap = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			} else {
				keyChars = keyText.toCharArray();
			}
		}
		// Works on copies, so the mask and shift adjustments below never change the arrays built
		// from the arguments.
		char[] keyCopy = keyChars.clone();
		char[] stateCopy = stateChars.clone();
		// The mask is folded into the first key char and shift is added to the third state char
		// before any output is produced.
		keyCopy[0] = (char) (mask ^ keyCopy[0]);
		stateCopy[2] += (char) shift;
		int length = textChars.length;
		char[] result = new char[length];
		for (; pos < length; pos++) {
			int next = index + 117;
			counter = next % 128;
			int parity = next % 2;
			// Called once per position with the copies, before that position's char is produced.
			CharMixer.mix(keyCopy, stateCopy, pos);
			// The key char used is (pos + 3) % 4, so pos 0 reads slot 3, pos 1 reads slot 0, and
			// pos 5 reads slot 0.
			result[pos] = (char) (int) (textChars[pos] ^ keyCopy[(pos + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
		}
		return new String(result);
	}

	/**
	 * Returns Object's hashCode, because the superclass here is Object.
	 */
	private int superHashCode()
	{
		return super.hashCode();
	}

	/** Variables **/
	private static long keyLong;
	private static char keyChar;
	private static int keyInt = 1452264868;
	/**
	 * Static, so every instance and the static decoder share and step the same two counters.
	 */
	static int counter = 0;
	static int index = 0x1;
}
