/*
 * Plain holder pairing one TextView and one CheckBox, both starting null.
 */
package com.jaldemex.elrobabycam;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
	 public TextView tv = null;
	 public CheckBox cb = null;
}
