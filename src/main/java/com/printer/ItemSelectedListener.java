package com.printer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;

final class ItemSelectedListener implements OnItemSelectedListener {

   private ZQPrinter printer;
   private final EditText editText;

	   ItemSelectedListener(ZQPrinter printer, EditText et){
		   this.printer=printer;
		   editText=et;
	   }
	   
   @Override
   public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
      // The position is used as an index into printer.itemAdapter, so that adapter must back the
      // same list this view shows.
      editText.setText(printer.itemAdapter.getItem(position));
      // The list is made visible again after each selection.
      parent.setVisibility(View.VISIBLE);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {

   }
}
