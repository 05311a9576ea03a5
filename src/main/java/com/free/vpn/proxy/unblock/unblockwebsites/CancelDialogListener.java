/*
 * No-op click handler for the Cancel and Later buttons of the share and rate prompts; clicking
 * only dismisses the dialog.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{

    final MainActivity activity;

    CancelDialogListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
