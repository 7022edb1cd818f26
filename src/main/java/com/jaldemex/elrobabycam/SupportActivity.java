/*
 * Routes taps on the support page: email opens SendmailActivity, website opens a browser view,
 * FAQs open FAQActivity, and the address entry or any other view does nothing.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class SupportActivity extends Activity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_viewer);
	}
	
	/**
	 * Receives the tapped view; each icon and its text label share one case. Any exception, such
	 * as no app to open the link, is dropped silently.
	 */
	public void onSupportButtonClicked (View iconClicked)
	{
		try
		{
			Intent it = new Intent();
			Intent urlIT = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example"));
			
			switch (iconClicked.getId())
			{
				case R.id.iconemail:
				case R.id.txtemail:
					it.setClass(SupportActivity.this, SendmailActivity.class);
					startActivity(it);
					break;
                case R.id.iconwebsite:
                case R.id.txtwebsite:
                    startActivity(urlIT);
                    break;
                case R.id.iconfaqs:
                case R.id.txtfaqs:
                    it.setClass(SupportActivity.this, FAQActivity.class);
                    startActivity(it);
                    break;

                case R.id.iconaddr:
				default:
					break;
			}
		}
		catch (Exception e) { }
	}
}
