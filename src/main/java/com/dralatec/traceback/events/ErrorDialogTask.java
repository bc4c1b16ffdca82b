/*
 * Shows an alert dialog with a caller-supplied message and one neutral button that closes it
 * through DismissClickListener. The title and button label come from this class's own decode
 * routine. The work sits in safeRun, and UrlUtils.showErrorDialog hands the task to
 * ThreadPoster.runOnMainThread.
 */
package com.dralatec.traceback.events;

import android.app.AlertDialog;
import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

final class ErrorDialogTask extends SafeRunnable {
    private Context context = null;
    private String message = null;

    ErrorDialogTask(Context ctx, String msg) {
        super();
        this.context = ctx;
        this.message = msg;
    }

    @Override
    public final void safeRun() {
        // The dialog is built from the stored context exactly as the constructor received it.
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(decode("", 14, (byte) 16).intern());
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, decode("", 2, (byte) 43).intern(),
                new DismissClickListener());

        alert.show();
    }

    private static char key = 4;
    private static char[] table = {};

    /**
     * Rebuilds len chars from str two at a time; each char of a pair is split by MathUtils against
     * keyChar into two coordinates, which are compared, adjusted and mapped back through table.
     */
    private static String decode(String str, int len, byte shiftQnt) {
        char[] data = str != null ? str.toCharArray() : null;

        char[] szDst = table;
        char keyChar = key;

        char[] dst = new char[len];
        int i = 0;

        // An odd len leaves the last char unpaired, so it is shifted by shiftQnt alone and len
        // becomes even; for example, len 3 fills dst[2] here and then the loop pairs 0 and 1.
        if ((len % 2 == 0 ? 0 : 1) != 0) {
            len--;
            dst[len] = (char) (data[len] - shiftQnt);
        }

        if (len > 1) {
            while (i < len) {

                // A pair of identical chars skips the table and is only shifted by shiftQnt.
                if (data[i] == data[i + 1]) {
                    dst[i] = (char) (data[i] - shiftQnt);
                    dst[i + 1] = (char) (data[i + 1] - shiftQnt);
                } else {
                    int c1J = MathUtils.divide(data[i], keyChar),
                        c1I = MathUtils.remainder(data[i], keyChar),
                        c2J = MathUtils.divide(data[i + 1], keyChar),
                        c2I = MathUtils.remainder(data[i + 1], keyChar);

                    if (c1I == c2I) {
                        c1J = MathUtils.previousIndex(c1J, keyChar);
                        c2J = MathUtils.previousIndex(c2J, keyChar);

                        int index1 = MathUtils.multiplyAdd(c1J, c1I, keyChar);
                        int index2 = MathUtils.multiplyAdd(c2J, c2I, keyChar);

                        dst[i] = szDst[index1];
                        dst[i + 1] = szDst[index2];
                    } else if (c1J == c2J) {
                        c1I = MathUtils.previousIndex(c1I, keyChar);
                        c2I = MathUtils.previousIndex(c2I, keyChar);

                        int index1 = MathUtils.multiplyAdd(c1J, c1I, keyChar);
                        int index2 = MathUtils.multiplyAdd(c2J, c2I, keyChar);

                        dst[i] = szDst[index1];
                        dst[i + 1] = szDst[index2];
                    } else {
                        // When the pair shares neither coordinate, the first coordinates stay and
                        // the second coordinates swap between the two chars.
                        int index1 = MathUtils.multiplyAdd(c1J, c2I, keyChar);
                        int index2 = MathUtils.multiplyAdd(c2J, c1I, keyChar);

                        dst[i] = szDst[index1];
                        dst[i + 1] = szDst[index2];
                    }
                }
                i += 2;
            }
        }

        return new String(dst);
    }
}
