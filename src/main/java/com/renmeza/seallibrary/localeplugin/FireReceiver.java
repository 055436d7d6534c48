/*
 * Checks a Locale fire broadcast and passes its setting bundle on to SealService. Only the
 * FIRE_SETTING action is handled. The extras and the nested bundle are forced to unmarshal, and a
 * bundle that fails this, is missing, or has neither situation key is logged and dropped. A valid
 * bundle is put under EXTRA_LOCALE_BUNDLE for startService, and the outer catch logs any other
 * exception so onReceive never throws.
 */
package com.renmeza.seallibrary.localeplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renmeza.seallibrary.backend.SealService;

public final class FireReceiver extends BroadcastReceiver {

	/**
	 * Intent extra which carries the Locale Bundle passed on to the
	 * SealService.
	 */
	public static final String EXTRA_LOCALE_BUNDLE = "com.renmeza.seal.localeplugin.EXTRA_LOCALE_BUNDLE";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			if ("com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
				try {
					final Bundle extras = intent.getExtras();
					if (null != extras) {
						extras.containsKey(null); // forces an unmarshalling of
						// the Bundle
					}
				} catch (final Exception e) {
					Log.e("[Seal]",
							"Custom serializable attack detected; do not send custom Serializable subclasses to this receiver",
							e);
					return;
				}

				final Bundle bundle = intent
						.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
				if (null == bundle) {
					Log.e("[Seal]", "Received null BUNDLE");
					return;
				}

				try {
					bundle.containsKey(null); // forces an unmarshalling of the
					// Bundle
				} catch (final Exception e) {
					Log.e("[Seal]",
							"Custom serializable attack detected; do not send custom Serializable subclasses to this receiver",
							e);
					return;
				}

				// Either key is enough, so a bundle that carries only EXTRA_KEY_SITUATIONS still
				// passes.
				if (!bundle.containsKey(EditSituations.EXTRA_KEY_SITUATIONS)
						&& !bundle.containsKey(EditSituations.EXTRA_KEY_SITUATIONS_2)) {
					Log.e("[Seal]", "Missing situations param in Bundle");
					return;
				}

				final Intent i = new Intent(context, SealService.class);
				i.putExtra(EXTRA_LOCALE_BUNDLE, bundle);
				context.startService(i);
			}
		} catch (final Exception e) {
			Log.e("[Seal]", "Exception in fire receiver!", e);
		}
	}
}
