/*
 * Dialog click listener whose onClick ignores every click entirely.
 */
package com.renrelix.TY_awty_4022L;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
	public final void onClick(DialogInterface dialog, int which) {}
}
