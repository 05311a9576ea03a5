/*
 * Click handler for the Retry button of the login failure dialog. Each click calls
 * retryAfterError, which starts a new LoginTask.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.content.DialogInterface;

final class RetryDialogListener
  implements DialogInterface.OnClickListener
{

	final MainActivity activity;

	RetryDialogListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}

	public void onClick(DialogInterface dialoginterface, int i)
	{
		activity.retryAfterError();
	}
}
