/*
 * Dialog button listener that dismisses its dialog, whichever button was pressed.
 */
package net.ralbezo.live;

public final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
        public DismissClickListener() {}

        @Override
        public final void onClick(final android.content.DialogInterface dialog, final int which) {
            dialog.dismiss();
        }
    }
