/*
 * Checks three Utils helpers on their own: formatting seconds as text, turning an Intent into a
 * text identifier and back, and hex conversion.
 */
package com.renmeza.seallibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renmeza.seallibrary.Version;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void formatTimeNumberNamesEachPartWithItsUnit() {
		Context context = RuntimeEnvironment.getApplication();
		// 3700 s is 3600 for 1 h plus 100 s, which gives 1 min 40 s; parts that come to zero are
		// left out, as 3600 shows.
		assertEquals("1 h 1 min 40 s", Utils.formatTimeNumber(context, 3700));
		assertEquals("1 h", Utils.formatTimeNumber(context, 3600));
		assertEquals("0 s", Utils.formatTimeNumber(context, 0));
		// Zero still gives "0 s", while a negative number gives an empty string.
		assertEquals("", Utils.formatTimeNumber(context, -1));
	}

	@Test
	public void intentIdentifiersRoundTrip() {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.example.mail"))
				.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity"));
		String identifier = Utils.createIdentifierFromIntent(intent);
		// The fields come in a fixed order, and a missing type or category leaves an empty value.
		assertEquals("action=android.intent.action.DELETE;data=package:com.example.mail;type=;"
				+ "component=com.android.packageinstaller/com.android.packageinstaller.UninstallerActivity;category=", identifier);
		// The round trip is compared by filterHashCode, which covers action, data, type, component
		// and categories but ignores extras.
		assertEquals(intent.filterHashCode(), Utils.intentFromIdentifier(identifier).filterHashCode());
		assertTrue(Utils.isMainApp(Utils.intentFromIdentifier(Version.getSealIntent())));
		// Data together with a type, and an intent without a component
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///a.txt"), "text/plain");
		assertEquals(view.filterHashCode(), Utils.intentFromIdentifier(Utils.createIdentifierFromIntent(view)).filterHashCode());
	}

	@Test
	public void hexRejectsOddLengthAndNonHexDigits() {
		// Upper-case digits are accepted and the output is lower case; 6 characters give 3 bytes.
		assertEquals("00a5ff", Utils.toHexString(Utils.fromHexString("00A5ff", 0, 6), 0, 3));
		assertNull(Utils.fromHexString("abc", 0, 3));
		assertNull(Utils.fromHexString("zz", 0, 2));
	}
}
