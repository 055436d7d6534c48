/*
 * Drives a trial install from the service start to the buy page. The service start sets the
 * purchases flag. Two applications and two situations are then stored through the app object. Both
 * tab screens are expected to disable their add buttons once those counts reach the lite limits.
 * From the applications tab, the get-full button opens the buy page. Its market logo must start a
 * checkout intent for the full-version item, while the page stays open and the install stays lite.
 */
package com.renmeza.seallibrary.billing;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.SealTestSupport.Screens;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.BuyPage;
import com.renmeza.seallibrary.ui.TabApplications;
import com.renmeza.seallibrary.ui.TabSituations;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void trialStaysLiteAndItsLimitsLeadToTheBuyPage() throws Exception {
		// The purchases flag is set by the service start, so it must read false before that call
		// and true after it.
		assertFalse(Configuration.getPurchasesInitialized(app()));
		SealTestSupport.startService();
		assertTrue(Configuration.getPurchasesInitialized(app()));

		Intent mail = SealTestSupport.installApp("com.example.mail", "Mail");
		Intent chat = SealTestSupport.installApp("com.example.chat", "Chat");
		// Two applications and two situations are already enough for both tabs to report their
		// limit, so each add button must end up disabled.
		app().addNewApplications(Arrays.asList(mail, chat), false, false, null, false);
		app().createNewSituation("Work");
		app().createNewSituation("Home");

		Screens screens = new Screens();
		final Activity situations = screens.launch(TabSituations.class, new Intent(app(), TabSituations.class));
		// The button is disabled only after the screen has loaded its counts in the background, so
		// the test polls with waitFor instead of asserting at once.
		waitFor(() -> !((Button) situations.findViewById(R.id.tab_situations_add)).isEnabled());
		final Activity applications = screens.launch(TabApplications.class, new Intent(app(), TabApplications.class));
		final Button add = (Button) applications.findViewById(R.id.tab_applications_add);
		waitFor(() -> !add.isEnabled());
		assertEquals(applications.getString(R.string.light_version_limit_reached), add.getText().toString());
		// The light indicator and the limit text on the add button are the two signs the screen
		// gives of a reached limit.
		assertEquals(View.VISIBLE, applications.findViewById(R.id.tab_applications_light_indicator).getVisibility());

		applications.findViewById(R.id.tab_applications_getfull).performClick();
		Activity buyPage = screens.next();
		assertTrue(buyPage instanceof BuyPage);
		assertEquals(View.VISIBLE, buyPage.findViewById(R.id.buypage_market_logo).getVisibility());
		assertEquals(View.VISIBLE, buyPage.findViewById(R.id.buypage_paypal_logo).getVisibility());

		// The buy page starts the market's checkout; the market stand-in sells nothing
		SealTestSupport.clearStartedActivities();
		buyPage.findViewById(R.id.buypage_market_logo).performClick();
		idle();
		Intent checkout = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.android.vending.billing.CHECKOUT", checkout.getAction());
		assertEquals("full_version_001", checkout.getStringExtra("ITEM_ID"));
		// No purchase comes back, so the buy page stays open and the version check still reports
		// lite.
		assertFalse(buyPage.isFinishing());
		assertTrue(Version.isLiteVersion(app()));
	}
}
