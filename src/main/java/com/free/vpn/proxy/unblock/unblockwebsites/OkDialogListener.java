/*
 * No-op click handler for the OK button of the login failure dialog; clicking only dismisses the
 * dialog.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.content.DialogInterface;

final class OkDialogListener
    implements DialogInterface.OnClickListener
{

    final MainActivity activity;

    OkDialogListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
