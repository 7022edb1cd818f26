/*
 * Builds a modal about box that shows the version string passed in, the IOTCAPIs and AVAPIs
 * library versions, and a help link chosen by locale language that opens in a browser when tapped.
 * The constructor inflates the layout, fills the views and attaches both click listeners. The
 * listener on the version label counts taps in a time window and flips the debug-mode flag in
 * DatabaseManager's shared system info, then saves it to VideoActivity's device info file. The
 * constructor body and the tap handler log exceptions through Tools instead of throwing them.
 */
package com.jaldemex.elrobabycam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{
	/**
	 * Kept so the listeners can start the browser activity and show the toast.
	 */
	private Context mContext = null;
	private LinearLayout RandUUID_LinearLayout;
	
	public AboutDialog(Context aContext, String title, String version)
	{
		super(aContext);
		try{
			mContext = aContext;
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.about, null);
			setView(layout);
	
			setTitle(title);
			// The dialog itself is the button's listener, and its onClick below is empty, so the
			// button only closes the dialog.
			setButton(aContext.getText(R.string.ok), this);
			
			RandUUID_LinearLayout = (LinearLayout)layout.findViewById(R.id.RandUUID_LinearLayout);
			
			TextView txtVersion = (TextView)layout.findViewById(R.id.txtVersion);
			TextView txtIOTCAPIs = (TextView)layout.findViewById(R.id.txtIOTCAPIs);
			TextView txtAVAPIs = (TextView)layout.findViewById(R.id.txtAVAPIs);
			TextView txtRandUUID = (TextView)layout.findViewById(R.id.txtRandUUID);
	
			String iotc_version = IOTCAPIs.GetVersion();
			String av_version = AVAPIs.GetVersion();
			txtVersion.setText(version);
			txtIOTCAPIs.setText(iotc_version);
			txtAVAPIs.setText(av_version);
			
			txtVersion.setTextColor(Color.BLACK);
			txtIOTCAPIs.setTextColor(Color.BLACK);
			txtAVAPIs.setTextColor(Color.BLACK);
			txtRandUUID.setTextColor(Color.BLACK);
	
			TextView txtUrl = (TextView)layout.findViewById(R.id.url);
			// These are substring tests on whatever Tools returns, and the order of the chain
			// below decides which link is used if more than one code matches.
			String currentLanguage = Tools.GetLocaleLanguage();
			if(currentLanguage.contains("de")
			|| currentLanguage.contains("en")
			|| currentLanguage.contains("fr")
			|| currentLanguage.contains("nl")
			)
			{
				// The random UUID row is shown only for these four languages; for any other
				// language it keeps the visibility set in the layout.
				RandUUID_LinearLayout.setVisibility(View.VISIBLE);
			}
	
			// Stays empty for any other language, which leaves the link text blank.
			String LinkUrl = "";
			if(currentLanguage.contains("de"))
			{
				LinkUrl = "http://www.vendor.example/de/faq";
			}
			else if(currentLanguage.contains("en"))
			{
				LinkUrl = "http://www.vendor.example/en/faq";
			}
			else if(currentLanguage.contains("fr"))
			{
				LinkUrl = "http://www.fr.vendor.example/fr/faq";
			}
			else if(currentLanguage.contains("nl"))
			{
				LinkUrl = "http://www.vendor.example/nl/faq";
			}
			
			txtUrl.setText(LinkUrl);
			// Paint.setFlags replaces the paint's whole flag set with the underline flag rather
			// than adding to it.
			txtUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			
			// Copied into a final local because the anonymous listener can only capture
			// effectively final values, and LinkUrl is reassigned above.
			final String finalLinkUrl = LinkUrl;
			txtUrl.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(finalLinkUrl));
						mContext.startActivity(intent);
					}
				});
			
			txtVersion.setEnabled(true);
			// ten taps on the version within three seconds toggle debug mode
			txtVersion.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							long CurrentTimeTick = System.currentTimeMillis();
							// The window is measured from the first tap of a series, not from the
							// previous tap. With taps at 0, 300, …, 2700 ms, the tenth tap falls
							// inside 3000 ms and toggles. If the tenth tap comes at 3100 ms, the
							// gap exceeds 3000, the count restarts, and that tap counts as the
							// first of a new series.
							long TimeGap = (CurrentTimeTick - _PrevTimeTick);
							
							// _PrevTimeTick is 0 only before the very first tap, so that tap
							// always starts a series.
							if(TimeGap > 3000 || _PrevTimeTick == 0)
							{
								_PrevTimeTick = CurrentTimeTick;
								_DebuggerClickCount = 0; 
							}
							
							_DebuggerClickCount++;
							// The test is equality, not >=, so taps past the tenth in the same
							// window do not toggle again; another toggle needs a fresh series.
							if(_DebuggerClickCount == 10)
							{
								DatabaseManager._SystemInfo._IsDebuggerMode = !DatabaseManager._SystemInfo._IsDebuggerMode;
								
								// Saved at once so the stored system info matches the flag just
								// flipped.
								DatabaseManager.SaveData(VideoActivity._DeviceInfoFile);
								
								String OutputMessage = "Debug mode DISABLE !!!";
								if(DatabaseManager._SystemInfo._IsDebuggerMode == true)
								{
									OutputMessage = "Debug mode ENABLE !!!";
								}
								
								Toast.makeText(mContext, OutputMessage, Toast.LENGTH_LONG).show();
							}
							
							Tools.Log_2.Print(2, "About dialog click ~");
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	/**
	 * Tap-series state for the version label. Instance field initializers run before the
	 * constructor body, so both values are zero when the listener is attached, even though they
	 * are declared after it.
	 */
	private long _PrevTimeTick = 0;
	private int _DebuggerClickCount = 0;
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
