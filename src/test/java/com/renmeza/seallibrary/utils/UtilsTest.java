package com.renmeza.seallibrary.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void formatTimeNumberNamesEachPartWithItsUnit() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("1 h 1 min 40 s", Utils.formatTimeNumber(context, 3700));
		assertEquals("1 h", Utils.formatTimeNumber(context, 3600));
		assertEquals("0 s", Utils.formatTimeNumber(context, 0));
		assertEquals("", Utils.formatTimeNumber(context, -1));
	}
}
