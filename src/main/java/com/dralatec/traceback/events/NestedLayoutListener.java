/*
 * Relays layout changes of a view to a ViewAd.LayoutHost by calling onHostLayoutChange with the
 * changed view; the bounds values are not used.
 */
package com.dralatec.traceback.events;

import android.view.View;

final class NestedLayoutListener
  implements View.OnLayoutChangeListener
{
  NestedLayoutListener(ViewAd.LayoutHost host)
  {
    this.host = host;
  }

  public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
    try {
      // Any Throwable from the host is caught and logged, so it does not escape the layout
      // callback.
      this.host.onHostLayoutChange(view);
      return;
    } catch (Throwable t) {
      ErrorLogger.logError(decodeChars(21, (char) 0, 0).intern(), decodeChars(23, (char) 0xACC2, 21).intern(), t, false);
    }
  }

  /**
   * Set once at construction; every layout change goes to this host.
   */
  private ViewAd.LayoutHost host;

  private static char[] keyChars = {  };
  private static long xorKey = -2349561547473406447L;

  // Decodes a string stored at the given offset of keyChars
  private static String decodeChars(int length, char keyCharacter, int offset) {
    char[] result = new char[length];
    for (int i = 0; i < length;) {
      result[i] = (char)(keyChars[offset + i] ^ (long)i * xorKey ^ (long)keyCharacter);
      i++;
    }
    return new String(result);
  }
}
