/*
 * Dialog with a fixed style and a layout holding one message text view. createDialog builds it and
 * sets centered gravity on its window attributes. setMessage fills the text and relies on
 * createDialog having set the content view first.
 */
package com.belrifen.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quarato.meterplug.R;

public class CustomToastRe extends Dialog {
   

    public CustomToastRe(Context context, int theme) {		
        super(context, theme);
    }


    public static CustomToastRe createDialog(Context context){
        CustomToastRe dialog = new CustomToastRe(context, R.style.CustomToast);
        dialog.setContentView(R.layout.customtoast);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        return dialog;
    }

    /**
     * setMessage 提示内容
     * @param strMessage
     */
    public void setMessage(String strMessage){
    	// findViewById searches the content view set in createDialog, so a dialog built through
    	// the constructor alone gets null here.
    	TextView customtoast_message = (TextView) findViewById(R.id.customtoast_message);

        customtoast_message.setText(strMessage);
    }
}
