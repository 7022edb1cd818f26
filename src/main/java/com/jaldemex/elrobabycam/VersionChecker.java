/*
 * Runs one GET in doInBackground, reads the whole body as UTF-8 and returns the first capture of
 * VERSION. Any exception is printed and gives null.
 */
package com.jaldemex.elrobabycam;

import android.os.AsyncTask;

import com.torsavio.cloud.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the app store for the newest published version of this app. The store's app page marks
 * the version as schema.org softwareVersion; the result is that text, or null when the page can't
 * be had or names no version.
 */
public class VersionChecker extends AsyncTask<Void, Void, String>
{
	/**
	 * Public and static, so StartApp can point it at another server before the check runs.
	 */
	public static String _ServerURL = "https://play.google.com/store/apps/details"; //store app page

	/**
	 * The capture must contain a digit, and the spaces around it fall outside it:
	 * itemprop="softwareVersion"> 1.3.4 < gives 1.3.4.
	 */
	private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<]*\\d[^<]*?)\\s*<");

	@Override
	protected String doInBackground(Void... params)
	{
		HttpURLConnection conn = null;
		try
		{
			// The id sent is this class's Java package name.
			URL url = new URL(_ServerURL + "?id=" + VersionChecker.class.getPackage().getName() + "&hl=en");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any status other than 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				page.append(line).append('\n');
			reader.close();

			Matcher m = VERSION.matcher(page);
			return m.find() ? m.group(1) : null;
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
}
