/*
 * Dialog click handler that ignores its printer argument and does nothing when clicked.
 */
package com.printer;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

	DialogCancelListener(ZQPrinter printer) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
