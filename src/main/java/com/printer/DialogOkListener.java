/*
 * OK handler whose constructor and click method both leave everything unchanged.
 */
package com.printer;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

   DialogOkListener(ZQPrinter printer) {}

   @Override
   public void onClick(DialogInterface dialog, int which) {}

}
