/*
 * onCreate finds the body field and wires Send. The click builds a mailto: intent to the
 * support_email string, with a subject formatted from txtMailSubject and app_name, starts it and
 * closes the screen.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torsavio.cloud.Tools;

/**
 * The support e-mail screen: the user writes a message, and Send hands it to the phone's e-mail
 * app addressed to support.
 */
public class SendmailActivity extends Activity
{
	private EditText edtMailBody;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmail);
		edtMailBody = (EditText) findViewById(R.id.edtMailBody);
		findViewById(R.id.btnSend).setOnClickListener(btnSendOnClickListener);
	}

	/**
	 * Field initializers run at construction, so the listener is set before onCreate hands it to
	 * the button.
	 */
	private View.OnClickListener btnSendOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// ACTION_SENDTO with a mailto: URI is answered only by e-mail apps.
				Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
				it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txtMailSubject, getString(R.string.app_name)));
				it.putExtra(Intent.EXTRA_TEXT, edtMailBody.getText().toString());
				// With no such app, startActivity throws, the exception is printed, finish is not
				// reached and the screen stays open.
				startActivity(it);
				finish();
			}
			catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
		}
	};
}
