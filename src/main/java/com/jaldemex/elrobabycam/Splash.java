/*
 * A centered TextView with the launcher icon above its text; the text stays empty until setVersion
 * sets two lines.
 */
package com.jaldemex.elrobabycam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The splash view of layout splash: the app icon with the app name and version below it.
 */
public class Splash extends TextView
{
	public Splash(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_launcher, 0, 0);
	}

	public void setVersion(String version)
	{
		// With 1.3.4, the second line is the txtVersion text, a space and 1.3.4.
		setText(getContext().getText(R.string.app_name) + "\n" + getContext().getText(R.string.txtVersion) + " " + version);
	}
}
