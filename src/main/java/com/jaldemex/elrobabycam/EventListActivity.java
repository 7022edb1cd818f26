/*
 * Shows the events that one camera channel reports for the last 24 hours. onCreate reads the
 * extras, binds an empty list to a SimpleAdapter, shows a waiting dialog and starts a Tools
 * thread. The thread's Processor asks the device's P2PTunnel for the events away from the UI
 * thread and collects rows in a private list. PostProcessorUI then closes the dialog and moves
 * those rows into the adapter's list. Only that UI step touches listEvents, so the adapter's data
 * changes on the UI thread alone.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the events a connected camera reports for the last day, in the order it sends them.
 * Started with dev_uid, dev_nickname and camera_channel (DeviceListActivity).
 */
public class EventListActivity extends Activity
{
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the time the search reaches back from now.
	 */
	private static final long SEARCH_PERIOD = 24 * 60 * 60 * 1000L; // ms
	private static final int SEARCH_TIMEOUT = 4000; // ms

	private String mDevUID;
	private int mCameraChannel;
	/**
	 * Each row maps "type" and "time", the keys that the adapter's from array names for text1 and
	 * text2.
	 */
	private final ArrayList<HashMap<String, String>> listEvents = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.event_list);

			Bundle extras = getIntent().getExtras();
			mDevUID = extras.getString("dev_uid");
			mCameraChannel = extras.getInt("camera_channel");
			((TextView) findViewById(R.id.txtEventTitle)).setText(extras.getString("dev_nickname"));

			adapter = new SimpleAdapter(this, listEvents, android.R.layout.simple_list_item_2,
					new String[] { "type", "time" }, new int[] { android.R.id.text1, android.R.id.text2 });
			((ListView) findViewById(R.id.lstEventList)).setAdapter(adapter);

			Tools.ShowWaitingDialog(this, "", getString(R.string.loading));
			new Tools.SafeThread(EventListActivity.this, Tools.GetFunctionName(new Object() { }.getClass()))
			{
				// Filled on the worker thread and read only in PostProcessorUI.
				private final ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();

				@Override
				public void Processor()
				{
					// With no tunnel for this uid, Processor returns and found stays empty.
					P2PTunnel _client = CameraSet.GetTunnel(mDevUID);
					if (_client == null)
						return;
					long now = System.currentTimeMillis();
					// The range runs from now minus SEARCH_PERIOD to now; the three zeros are
					// passed as they are.
					JSONArray events = _client.GetEventList(mCameraChannel, now - SEARCH_PERIOD, now, 0, 0, 0, SEARCH_TIMEOUT);
					// A null result is treated as no events.
					for (int i = 0; events != null && i < events.length(); i++)
					{
						JSONObject event = events.optJSONObject(i);
						// The list may end with an {"endflag":2} marker, which is no event.
						if (event == null || !event.has("event"))
							continue;
						HashMap<String, String> row = new HashMap<String, String>();
						// The event code becomes a text through DeviceListActivity.getEventType.
						row.put("type", DeviceListActivity.getEventType(EventListActivity.this, event.optInt("event"), false));
						// The camera's times are UTC; they are shown in the phone's time zone.
						row.put("time", DateFormat.format("yyyy-MM-dd HH:mm:ss", event.optLong("utctime")).toString());
						found.add(row);
					}
				}

				@Override
				public void PostProcessorUI()
				{
					Tools.CloseWaitingDialog();
					listEvents.addAll(found);
					adapter.notifyDataSetChanged();
				}
			}.start();
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}
}
