/*
 * An AlertDialog whose content is the modify_security_code layout, with a title from the caller;
 * any failure while inflating or setting these is swallowed, leaving a dialog without them.
 */
package com.jaldemex.elrobabycam;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

	public class ModifySecurityCodeDialog extends AlertDialog {
		
		protected ModifySecurityCodeDialog(Context context, String title) {
			super(context);
			try {
				View view = ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.modify_security_code, null);
				setView(view);// 设置样式
				setTitle(title);
			} catch (Exception ee) {
			}
		}
		
	}
