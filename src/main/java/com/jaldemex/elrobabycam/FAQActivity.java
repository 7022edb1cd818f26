package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * FAQ viewer
 */
public class FAQActivity extends Activity {

	/**
	 * These fields are set only in onCreate and stay null before it runs.
	 */
	ExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_viewer);
		
		expListView = (ExpandableListView) findViewById(R.id.lvExp);
		// Together with the null divider below, this draws the list with no divider lines between
		// rows.
		expListView.setHeaderDividersEnabled(false);
		expListView.setDivider(null);

		// preparing list data
		prepareListData();

		// The adapter is built from the two fields that prepareListData fills. That call must stay
		// above this line, or both fields are still null when passed in.
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		// setting list adapter
		expListView.setAdapter(listAdapter);

		// Listview Group click listener
		expListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false lets the list run its default handling, so a header tap still
				// expands or collapses its group. Returning true would consume the tap and stop
				// the toggling.
				return false;
			}
		});

		// Listview Group expanded listener
		expListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			// The empty expand and collapse callbacks add no behaviour beyond the list's defaults.
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		// Listview Group collapsed listener
		expListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		// Listview on child click listener
		expListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves the child click unhandled. Tapping an answer triggers no
				// action of its own.
				return false;
			}
		});
	}

	/*
	 * Preparing the list data
	 */
	private void prepareListData() {
		// New collections are created on every call, so calling this again replaces the data
		// rather than appending to it.
		listDataHeader = new ArrayList<String>();
		// Answers are keyed by the full header text, not by position. Two identical headers would
		// share one key, and the later put would replace the earlier answers.
		listDataChild = new HashMap<String, List<String>>();

		// Adding header data
		listDataHeader.add("Q:What is the resolution of the different models?");
		listDataHeader
				.add("Q:What is the difference between the UDR744 and UDR744HD?");
		listDataHeader.add("Q:What is the maximum memory card that can be supported?");
		listDataHeader.add("Q:How do I adjust the brightness of the cameras?");
		listDataHeader.add("Q:Why do I get SD card error?\u00a0 What should I do to fix it?");
		listDataHeader.add("Q:How can I view my video files on my computer?");
		listDataHeader.add("Q:What format are the video files in?");
		listDataHeader.add("Q:How do I view from my smartphone/tablet?");
		listDataHeader.add("Q:How do I adjust the audio volume of the cameras?");
		listDataHeader.add("Q:What are the Frames Per Second?");
		listDataHeader.add("Q:Are the steps to view this on a computer?");
		listDataHeader.add("Q:Can my system be remotely viewed using Skype?");
		listDataHeader.add("Q:My system isn't recording motion?");
		listDataHeader.add("Q:What is the difference between the connection symbol being Yellow or Green?");
		listDataHeader.add("Q:What is the order of the viewing modes?");
		listDataHeader.add("Q:What is the default password for the Uniden \u201cU Guard\u201d application?");

		// Adding child data
		List<String> answers1 = new ArrayList<String>();
		List<String> answers2 = new ArrayList<String>();
		List<String> answers3 = new ArrayList<String>();
		List<String> answers4 = new ArrayList<String>();
		List<String> answers5 = new ArrayList<String>();
		List<String> answers6 = new ArrayList<String>();
		List<String> answers7 = new ArrayList<String>();
		List<String> answers8 = new ArrayList<String>();
		List<String> answers9 = new ArrayList<String>();
		List<String> answers10 = new ArrayList<String>();
		List<String> answers11 = new ArrayList<String>();
		List<String> answers12 = new ArrayList<String>();
		List<String> answers13 = new ArrayList<String>();
		List<String> answers14 = new ArrayList<String>();
		List<String> answers15 = new ArrayList<String>();
		List<String> answers16 = new ArrayList<String>();

		answers1.add("UDR744 = VGA, UDR744HD = 720p and UDR777HD = 1080p");
		answers2.add("The main difference between these 2 models is the resolution of the cameras.  UDR744 = VGA and UDR744HD = 720p");
		answers3.add("The UDR744/UDR744HD/UDR777HD can support up to 64GB.");
		answers4.add("TThe brightness can be adjusted by choosing the single camera mode, clicking the settings icon and then changing the brightness.  You cannot change brightness while in dual or quad mode.");
		answers5.add("First, ensure your SD card is not in \u201cwrite protect\u201d be ensuring the switch is in the unlock position.  Second, if possible format your memory card using the format function in General Settings");
		answers6.add("You can view your video files by removing the SD card and inserting into an SD card reader.");
		answers7.add("The video files are in .asf (Advanced Systems Format).  Windows will view .asf files using Windows Media Player and Macintosh computers can use VLC as a media player.  (VLC is a 3rd party software)");
		answers8.add("You can use the Uniden \u201cU Guard\u201d application to view from the Apple Store, Google Play and Amazon App Store.");
		answers9.add("Enter single screen mode by touching one of the screens in dual/quad mode.  Then use the buttons on the right side of the monitor to turn the volume up or down.");
		answers10.add("UDR744/UDR744HD = 24fps at max resolution, UDR777HD = 10fps at max resolution");
		answers11.add("The surveillance systems are designed to be viewed on the monitor or using your smartphone / tablet using the Uniden \u201cU Guard\u201d application");
		answers12.add("The system is not designed to be remotely viewed using Skype.");
		answers13.add("On systems UDR744/744HD/777HD the Passive Infrared Sensor motion sensor is always on and enhanced motion detection can be turned in General Settings.");
		answers14.add("When yellow, the system is connected to the internet and when green it is connected to the internet and the Uniden P2P server.");
		// The three pieces are joined into one answer string with no separator added. The trailing
		// double spaces are the only break between the sentences.
		answers15.add("Sequence Mode: Sequence, channel 1 > channel 2 > channel 3 (if camera attached) > channel 4 (if camera attached) > dual mode > sequence again "
				+ "Scan Mode: With Scan Mode, the monitor\u2019s screen and speakers are off until a camera detects motion.  That camera then displays a full screen until there is no motion for 15 seconds.  "
				+ "Press and release the power button quickly to turn scan mode on/off.");
		answers16.add("The default password is 000000.  It is suggested to change your default password to a more complex and individual one.");

		// Each answer list is paired with a header by position, so the i-th header gets
		// answers(i+1). Adding, removing or reordering a question means changing both lists and
		// this block together. A header with no put here has no entry, and get returns null for
		// it.
		listDataChild.put(listDataHeader.get(0), answers1); // Header, Child data
		listDataChild.put(listDataHeader.get(1), answers2);
		listDataChild.put(listDataHeader.get(2), answers3);
		listDataChild.put(listDataHeader.get(3), answers4);
		listDataChild.put(listDataHeader.get(4), answers5);
		listDataChild.put(listDataHeader.get(5), answers6);
		listDataChild.put(listDataHeader.get(6), answers7);
		listDataChild.put(listDataHeader.get(7), answers8);
		listDataChild.put(listDataHeader.get(8), answers9);
		listDataChild.put(listDataHeader.get(9), answers10);
		listDataChild.put(listDataHeader.get(10), answers11);
		listDataChild.put(listDataHeader.get(11), answers12);
		listDataChild.put(listDataHeader.get(12), answers13);
		listDataChild.put(listDataHeader.get(13), answers14);
		listDataChild.put(listDataHeader.get(14), answers15);
		listDataChild.put(listDataHeader.get(15), answers16);
	}
}
