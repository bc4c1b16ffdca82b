package com.dralatec.traceback.events;

import android.view.View;

final class NestedLayoutListener
  implements View.OnLayoutChangeListener
{
  NestedLayoutListener(ViewAd.LayoutHost paramLayoutHost)
  {
    this.host = paramLayoutHost;
  }

  public final void onLayoutChange(View paramView, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    try {
      this.host.onHostLayoutChange(paramView);
      return;
    } catch (Throwable localThrowable) {
      ErrorLogger.logError(decodeChars(21, (char) 0, 0).intern(), decodeChars(23, (char) 0xACC2, 21).intern(), localThrowable, false);
    }
  }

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
