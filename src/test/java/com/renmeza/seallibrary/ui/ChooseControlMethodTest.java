/*
 * Checks that choosing the root method where su is missing falls back to the generic one. The root
 * attempt runs in the background, and the activity is recreated while it runs, so the retry dialog
 * must reach the new instance. Declining the retry checks the generic option, and OK stores it and
 * finishes the screen.
 */
package com.renmeza.seallibrary.ui;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.RadioButton;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseControlMethodTest {

	@Test
	public void rootWithoutSuOffersTheGenericMethod() throws Exception {
		SealTestSupport.startService();
		// "generic" is stored first, so the last assertion shows it is kept after the root attempt
		// fails.
		Configuration.setControlMethod(app(), "generic");
		ActivityController<ChooseControlMethod> controller = Robolectric.buildActivity(ChooseControlMethod.class).setup();
		((RadioButton) controller.get().findViewById(R.id.choose_control_method_root)).setChecked(true);
		controller.get().findViewById(R.id.choose_control_method_ok).performClick();
		// Turned while the attempt runs: the new screen gets the answer
		ChooseControlMethod activity = controller.recreate().get();

		// su is missing: the retry dialog replaces the progress
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button declines the retry, and the screen then checks the generic option.
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(((RadioButton) activity.findViewById(R.id.choose_control_method_generic)).isChecked());
		activity.findViewById(R.id.choose_control_method_ok).performClick();
		assertEquals("generic", Configuration.getControlMethod(app()));
		assertTrue(activity.isFinishing());
	}
}
