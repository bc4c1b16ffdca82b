/*
 * Runs ViewAd.attachWebViewsUnder again on a view each time that view's layout changes. Any
 * Throwable is caught and logged, so errors from the call stay inside the callback.
 */
package com.dralatec.traceback.events;

import android.view.View;

final class WebViewLayoutListener
  implements View.OnLayoutChangeListener
{
  WebViewLayoutListener(ViewAd viewAd)
  {
    this.viewAd = viewAd;
  }

  public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
    try {
      viewAd.attachWebViewsUnder(v);
      return;
    } catch (Throwable t) {
      ErrorLogger.logError(decodeText("").intern(), decodeText("").intern(), t, false);
    }
  }

  private ViewAd viewAd;

  /**
   * These four key chars are fed to CharCipher.transform, in the order keyChar3, keyChar1,
   * keyChar2, keyChar4.
   */
  private static char keyChar1 = 11638;
  private static char keyChar2 = 43801;
  private static char keyChar3 = 43789;
  private static char keyChar4 = 15352;

  // Decodes the text pair by pair; the first decoded char holds the length
  private static String decodeText(String str) {
    char[] chars = (str != null ? str.toCharArray() : null);
    char[] result = new char[chars.length];
    char[] pair = new char[2];
    // Each pair is transformed in place inside pair and then copied back, so the input is read two
    // chars at a time.
    for (int i = 0; i < chars.length; i += 2) {
      pair[0]=chars[i];
      pair[1]=chars[i+1];
      CharCipher.transform(pair, keyChar3, keyChar1, keyChar2, keyChar4);
      result[i]=pair[0];
      result[i+1]=pair[1];
    }
    // For example, if result[0] is 5, the string is result[1] through result[5].
    return new String(result, 1, (int)result[0]);
  }
}
