package com.free.vpn.proxy.unblock.unblockwebsites;

import android.content.DialogInterface;

/**
 * Dialog button handler forwarding clicks to the activity's shareApp method.
 */
final class ShareDialogListener
    implements DialogInterface.OnClickListener
{

    final MainActivity activity;

    ShareDialogListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.shareApp();
    }
}
