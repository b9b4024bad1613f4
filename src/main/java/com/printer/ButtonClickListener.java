/*
 * Routes clicks from the printer screen's buttons to a method on the ZQPrinter passed in, by
 * switching on the clicked view's id. Each listed case makes one call on that printer and then
 * breaks, and any id not listed falls to the default and does nothing. The listener keeps no state
 * apart from the printer reference, so one instance can serve every button.
 */
package com.printer;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 功能：所有button的监听器
 */
final class ButtonClickListener implements OnClickListener {
   /**
    * 打印机变量
    */
	private ZQPrinter printer;

	/**
	 * 业务说明：传入打印机变量
	 * 传入参：
	 *   打印机变量
	 */
   	ButtonClickListener(ZQPrinter printer){
   		// The printer must not be null, since every listed case dereferences it on click.
   		this.printer=printer;
   	}
	
   /**
    * 业务说明：监听到button事件
    * 传入参：
    *   被触发按钮
    */
   @Override
   public void onClick(View v) {
      switch( v.getId() ) {
         /**
          * 展开：搜索蓝牙按钮
          */
         case R.id.btnSearchBT:
            printer.onBtnSearchBT();
            break;
         /**
          * 展开：断开蓝牙按钮
          */
         case R.id.btnBTDisconnect:
            // Bluetooth disconnect is the one case whose result is not acted on here; it is only
            // logged under the tag AB-3X0M.
            Log.e("AB-3X0M","Disconnect="+printer.Disconnect());
            break;
         /**
          * 展开：搜索网口按钮
          */
         case R.id.btnSearchNet:
            printer.onBtnSearchNet();
            break;
         /**
          * 展开：连接网口按钮
          */
         case R.id.btnNetConnect:
        	 // The network connect button maps to onBtnConnect, which carries no network-specific
        	 // name.
        	 printer.onBtnConnect();
            break;
         /**
          * 展开：搜索USB按钮
          */
         case R.id.btnSearchUSB:
            printer.onBtnSearchUSB();
            break;
         /**
          * 展开：连接USB按钮
          */
         case R.id.btnUSBConnect:
            printer.onBtnUSBConnect();
            break;
         /**
          * 展开：断开USB按钮
          */
         case R.id.btnUSBDisconnect:
            printer.onBtnUSBDisconnect();
            break;
         /**
          * 展开：搜索RS232按钮
          */
         case R.id.btnSearchRS232:
            printer.onBtnSearchRS232();
            break;
         /**
          * 展开：连接RS232按钮
          */
         case R.id.btnRS232Connect:
            printer.onBtnRS232Connect();
            break;
         /**
          * 展开：断开RS232按钮
          */
         case R.id.btnRS232Disconnect:
            printer.onBtnRS232Disconnect();
            break;
         /**
          * 展开：搜索SPP按钮
          */
         case R.id.btnSearchSPP:
            printer.onBtnSearchSPP();
            break;
         /**
          * 展开：连接SPP按钮
          */
         case R.id.btnConnectSPP:
            printer.onBtnSPPConnect();
            break;
         /**
          * 展开：断开SPP按钮
          */
         case R.id.btnDisconnectSPP:
            printer.onBtnSPPDisconnect();
            break;
         /**
          * 展开：更换界面字体按钮
          */
         case R.id.btnChangeFont:
        	printer.onBtnChangeFont();
            break;
         /**
          * 展开：更换图片按钮
          */
         case R.id.btnChangeImage:
            printer.onBtnChangeImage();
            break;
         /**
          * 展开：打印标签按钮
          */
         case R.id.btnPrintLabel:
            printer.onBtnPrintLabel();
            break;
         /**
          * 其它按钮
          */
         default:
            // Clicks from views not listed above are ignored.
            break;
      }
   }
}
