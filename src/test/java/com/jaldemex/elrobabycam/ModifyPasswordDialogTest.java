package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordDialogTest {

	/** A8: the wrong-code dialog hands the typed code to its listener and closes. */
	@Test
	public void typedCodeReachesListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] got = new String[1];
		new ModifyPasswordDialog().setListener(name -> got[0] = name);
		Dialog dialog = ModifyPasswordDialog.showDialog(activity, "Wrong code", "", v -> { });
		assertEquals("Wrong code", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		((TextView) dialog.findViewById(R.id.password)).setText("123456");
		dialog.findViewById(R.id.dialog_btn_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("123456", got[0]);
		assertFalse(dialog.isShowing());
	}
}
