/*
 * Shows a fixed set of questions and answers as an expandable list, where each question is a group
 * and its answers are the children. onCreate loads the layout, removes the row dividers, calls
 * prepareListData to fill the question list and the question-to-answers map, and then passes both
 * to the package's ExpandableListAdapter before attaching it to the view. The two data fields must
 * be filled before the adapter is built, because the adapter receives them at construction. Click,
 * expand and collapse listeners are then registered on the list.
 */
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
	 * Built once in onCreate from listDataHeader and listDataChild, after prepareListData has run.
	 */
	ExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	/**
	 * Question texts in display order; a group's position in the list is its index here.
	 */
	List<String> listDataHeader;
	/**
	 * Keys are the exact strings held in listDataHeader, so two identical question texts would
	 * share one entry, and the later put would replace the earlier answers.
	 */
	HashMap<String, List<String>> listDataChild;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, since lvExp is looked up in the view hierarchy that this
		// call inflates.
		setContentView(R.layout.faq_viewer);
		
		expListView = (ExpandableListView) findViewById(R.id.lvExp);
		// Turning off header dividers and setting the divider to null removes the separator lines
		// between rows.
		expListView.setHeaderDividersEnabled(false);
		expListView.setDivider(null);

		// preparing list data
		prepareListData();

		// Placed after prepareListData because both fields are null until it runs.
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		// setting list adapter
		expListView.setAdapter(listAdapter);

		// Listview Group click listener
		expListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false leaves the click unconsumed, so the list still expands or
				// collapses the group by default; returning true would block that.
				return false;
			}
		});

		// Listview Group expanded listener
		expListView.setOnGroupExpandListener(new OnGroupExpandListener() {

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
				// False reports the tap on an answer row as not handled, so tapping an answer does
				// nothing.
				return false;
			}
		});
	}

	/*
	 * Preparing the list data
	 */
	private void prepareListData() {
		// Fresh collections are created on each call, so a second call builds new lists rather
		// than appending duplicates to the old ones.
		listDataHeader = new ArrayList<String>();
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
		List<String> resolutionAnswers = new ArrayList<String>();
		// Each list holds the answers for one question; each one below receives exactly one
		// string, so every group expands to a single child row.
		List<String> modelDifferenceAnswers = new ArrayList<String>();
		List<String> memoryCardAnswers = new ArrayList<String>();
		List<String> brightnessAnswers = new ArrayList<String>();
		List<String> sdCardErrorAnswers = new ArrayList<String>();
		List<String> videoOnComputerAnswers = new ArrayList<String>();
		List<String> videoFormatAnswers = new ArrayList<String>();
		List<String> smartphoneAnswers = new ArrayList<String>();
		List<String> volumeAnswers = new ArrayList<String>();
		List<String> frameRateAnswers = new ArrayList<String>();
		List<String> computerStepsAnswers = new ArrayList<String>();
		List<String> skypeAnswers = new ArrayList<String>();
		List<String> motionRecordingAnswers = new ArrayList<String>();
		List<String> connectionSymbolAnswers = new ArrayList<String>();
		List<String> viewingModeAnswers = new ArrayList<String>();
		List<String> defaultPasswordAnswers = new ArrayList<String>();

		resolutionAnswers.add("UDR744 = VGA, UDR744HD = 720p and UDR777HD = 1080p");
		modelDifferenceAnswers.add("The main difference between these 2 models is the resolution of the cameras.  UDR744 = VGA and UDR744HD = 720p");
		memoryCardAnswers.add("The UDR744/UDR744HD/UDR777HD can support up to 64GB.");
		brightnessAnswers.add("TThe brightness can be adjusted by choosing the single camera mode, clicking the settings icon and then changing the brightness.  You cannot change brightness while in dual or quad mode.");
		sdCardErrorAnswers.add("First, ensure your SD card is not in \u201cwrite protect\u201d be ensuring the switch is in the unlock position.  Second, if possible format your memory card using the format function in General Settings");
		videoOnComputerAnswers.add("You can view your video files by removing the SD card and inserting into an SD card reader.");
		videoFormatAnswers.add("The video files are in .asf (Advanced Systems Format).  Windows will view .asf files using Windows Media Player and Macintosh computers can use VLC as a media player.  (VLC is a 3rd party software)");
		smartphoneAnswers.add("You can use the Uniden \u201cU Guard\u201d application to view from the Apple Store, Google Play and Amazon App Store.");
		volumeAnswers.add("Enter single screen mode by touching one of the screens in dual/quad mode.  Then use the buttons on the right side of the monitor to turn the volume up or down.");
		frameRateAnswers.add("UDR744/UDR744HD = 24fps at max resolution, UDR777HD = 10fps at max resolution");
		computerStepsAnswers.add("The surveillance systems are designed to be viewed on the monitor or using your smartphone / tablet using the Uniden \u201cU Guard\u201d application");
		skypeAnswers.add("The system is not designed to be remotely viewed using Skype.");
		motionRecordingAnswers.add("On systems UDR744/744HD/777HD the Passive Infrared Sensor motion sensor is always on and enhanced motion detection can be turned in General Settings.");
		connectionSymbolAnswers.add("When yellow, the system is connected to the internet and when green it is connected to the internet and the Uniden P2P server.");
		viewingModeAnswers.add("Sequence Mode: Sequence, channel 1 > channel 2 > channel 3 (if camera attached) > channel 4 (if camera attached) > dual mode > sequence again "
				+ "Scan Mode: With Scan Mode, the monitor\u2019s screen and speakers are off until a camera detects motion.  That camera then displays a full screen until there is no motion for 15 seconds.  "
				+ "Press and release the power button quickly to turn scan mode on/off.");
		defaultPasswordAnswers.add("The default password is 000000.  It is suggested to change your default password to a more complex and individual one.");

		// Each answer list is paired with its question's header by position (header 0 gets
		// resolutionAnswers). Adding, removing or reordering a question means changing both lists and
		// this block together. A header with no put here has no entry, and get returns null for
		// it.
		listDataChild.put(listDataHeader.get(0), resolutionAnswers); // Header, Child data
		listDataChild.put(listDataHeader.get(1), modelDifferenceAnswers);
		listDataChild.put(listDataHeader.get(2), memoryCardAnswers);
		listDataChild.put(listDataHeader.get(3), brightnessAnswers);
		listDataChild.put(listDataHeader.get(4), sdCardErrorAnswers);
		listDataChild.put(listDataHeader.get(5), videoOnComputerAnswers);
		listDataChild.put(listDataHeader.get(6), videoFormatAnswers);
		listDataChild.put(listDataHeader.get(7), smartphoneAnswers);
		listDataChild.put(listDataHeader.get(8), volumeAnswers);
		listDataChild.put(listDataHeader.get(9), frameRateAnswers);
		listDataChild.put(listDataHeader.get(10), computerStepsAnswers);
		listDataChild.put(listDataHeader.get(11), skypeAnswers);
		listDataChild.put(listDataHeader.get(12), motionRecordingAnswers);
		listDataChild.put(listDataHeader.get(13), connectionSymbolAnswers);
		listDataChild.put(listDataHeader.get(14), viewingModeAnswers);
		// With 16 questions the indexes run from 0 to 15; using get(16) here would throw
		// IndexOutOfBoundsException while the activity is being created.
		listDataChild.put(listDataHeader.get(15), defaultPasswordAnswers);
	}
}
