package com.renmeza.seallibrary.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seal.library.Plugin;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.ErrorReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class Utils {

	/**
	 * Field prefixes for the identifier format built by createIdentifierFromIntent and parsed by
	 * intentFromIdentifier. Changing one changes every identifier produced, and stored identifiers
	 * with the old prefix no longer parse.
	 */
	private static final String actionIdent = "action=";
	private static final String dataIdent = "data=";
	private static final String typeIdent = "type=";
	public static final String componentIdent = "component=";
	private static final String categoryIdent = "category=";

	private Utils() {
		super();
	}

	/**
	 * Sends an error message to the {@link ErrorReceiver} together with the
	 * details abouth the given exception and its stacktrace.
	 * 
	 * @param context
	 *            Context of the calling object
	 * @param e
	 *            Exception which contains relevant details
	 */
	public static void sendErrorMessage(Context context, Exception e) {
		// An explicit intent, so the broadcast reaches ErrorReceiver only.
		Intent errorMessage = new Intent(context, ErrorReceiver.class);
		errorMessage.putExtra("com.renmeza.seal.ui.INTENT_EXTRA_MESSAGE",
				getExceptionDetails(e));
		errorMessage.putExtra("com.renmeza.seal.ui.INTENT_EXTRA_STACKTRACE",
				getStacktrace(e));
		context.sendBroadcast(errorMessage);
	}

	/**
	 * Returns the message details of the given Exception
	 * 
	 * @param e
	 *            Exception to extract details from
	 * @return Message details of the Exception
	 */
	private static String getExceptionDetails(Exception e) {
		// Exceptions without a message still send readable text instead of null.
		return e.getMessage() != null ? e.getMessage()
				: "No exception details available";
	}

	/**
	 * Extracts the stacktrace from the given Exception
	 * 
	 * @param e
	 *            Exception which contains relevant details
	 * @return Stacktrace of the given Exception
	 */
	private static String getStacktrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Sends an email intent with the given values and email address.
	 * 
	 * @param activity
	 *            Activity for this email intent is created
	 * @param emailAddress
	 *            Email address the email is send to, 1 target
	 * @param subject
	 *            Subject line for the email
	 * @param message
	 *            Message of the email
	 */
	public static void sendEmail(Activity activity, String emailAddress,
			String subject, String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// EXTRA_EMAIL expects a String array, even for a single address.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		// The chooser lets the user pick the mail app rather than depending on a default.
		activity.startActivity(Intent.createChooser(emailIntent, activity
				.getResources().getString(R.string.email_send_with)));
	}

	/**
	 * Opens up a dialog in which the stored secret question is shown. The
	 * entered answer is checked by the plugin and a message tells the user
	 * whether it was correct.
	 * 
	 * @param context
	 *            Context of the current running activity
	 * @param plugin
	 *            Instance to the currently running plugin
	 */
	public static void showForgotPassDialog(final Context context,
			final Plugin plugin) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through the OK or abort button.
		dialog.setCancelable(false);
		dialog.setTitle(R.string.forgot_pass_title);
		LayoutInflater inflater = (LayoutInflater) context
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.secret_question, null);
		// inflate secret question layout and look up question
		TextView questionView = (TextView) layout
				.findViewById(R.id.secret_question_question);
		// Concatenation forces a String for setText. A null question would show as "null".
		questionView.setText("" + Configuration.getSecretQuestion(context));
		dialog.setView(layout);

		dialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// let the plugin check the entered answer
						EditText answerEdit = (EditText) layout
								.findViewById(R.id.secret_question_answer);
						// The answer is read only when OK is pressed, from the view inflated
						// above.
						String answer = answerEdit.getText().toString();
						if (plugin.checkSecretAnswer(answer)) {
							Toast toast = Toast
									.makeText(
											context,
											R.string.secret_question_answer_correct,
											Toast.LENGTH_LONG);
							toast.show();
						} else {
							Toast toast = Toast.makeText(context,
									R.string.secret_question_answer_wrong,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
		dialog.setNegativeButton(R.string.button_abort, null);
		dialog.show();
	}

	/**
	 * Determines if the given intent is a user application intent.
	 * 
	 * @param intent
	 *            Intent which should be checked
	 * @return True, if the given intent is an user application intent.
	 */
	public static boolean isMainApp(Intent intent) {
		boolean isMainApp = false;
		String action = intent.getAction();
		// True only for ACTION_MAIN together with CATEGORY_LAUNCHER, the pair a launcher icon
		// resolves to.
		if (action != null && action.equals(Intent.ACTION_MAIN)) {
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				for (String category : categories) {
					if (category != null
							&& category.equals(Intent.CATEGORY_LAUNCHER))
						isMainApp = true;
				}
			}
		}
		return isMainApp;
	}

	/**
	 * Creates a unique string identifier based on the contents of the given
	 * intent. The returning identifier does not contain the extras contents.
	 * 
	 * @param intent
	 *            Intent for which the identifier should be created
	 * @return Unique identifier
	 */
	public static String createIdentifierFromIntent(Intent intent) {
		// The format is "action=A;data=D;type=T;component=pkg/cls;category=c1:c2". Absent action,
		// data and type become empty values, and extras are never included.
		String result = actionIdent;
		result += getIntentAction(intent);
		result += ";";
		result += dataIdent;
		result += getIntentData(intent);
		result += ";";
		result += typeIdent;
		result += getIntentType(intent);
		result += ";";
		result += componentIdent;
		result += getIntentComponents(intent);
		result += ";";
		result += categoryIdent;
		result += getIntentCategories(intent);
		return result;
	}

	/**
	 * Returns the action of the given intent, or an empty string if the action
	 * is null.
	 * 
	 * @param intent
	 *            Intent were action should returned
	 * @return Action of the intent or empty string
	 */
	public static String getIntentAction(Intent intent) {
		// A null intent gives null, while an intent without an action gives "". The data and type
		// getters below follow the same rule.
		return intent != null ? intent.getAction() != null ? intent.getAction()
				: "" : null;
	}

	/**
	 * Returns the data of the given intent, or an empty string if the data is
	 * null.
	 * 
	 * @param intent
	 *            Intent were data should returned
	 * @return Data of the intent or empty string
	 */
	public static String getIntentData(Intent intent) {
		return intent != null ? intent.getDataString() != null ? intent
				.getDataString() : "" : null;
	}

	/**
	 * Returns the type of the given intent, or an empty string if the type is
	 * null.
	 * 
	 * @param intent
	 *            Intent were type should returned
	 * @return Type of the intent or empty string
	 */
	public static String getIntentType(Intent intent) {
		return intent != null ? intent.getType() != null ? intent.getType()
				: "" : null;
	}

	/**
	 * Returns the components of the given intent as package name and class
	 * name separated by a slash, or an empty string if the component is null.
	 * 
	 * @param intent
	 *            Intent were components should returned
	 * @return Components of the intent or empty string
	 */
	public static String getIntentComponents(Intent intent) {
		return intent != null ? intent.getComponent() != null ? intent.getComponent().getPackageName() + "/"
				+ intent.getComponent().getClassName() : "" : null;
	}

	/**
	 * Returns all category names of the given intent seperated by a colon or an
	 * empty string if the categories are null.
	 * 
	 * @param intent
	 *            Intent were categories should returned
	 * @return Category names of the intent or empty string
	 */
	public static String getIntentCategories(Intent intent) {
		String strCategories;
		if (intent != null) {
			strCategories = "";
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				for (String category : categories) {
					strCategories += category + ":";
				}
			} else {
				return strCategories;
			}
			// Drops the trailing ":" appended in the loop. For example, {A, B} becomes "A:B:" and
			// then "A:B", in the set's iteration order.
			strCategories = strCategories.substring(0,
					strCategories.length() - 1);
		} else {
			strCategories = null;
		}
		return strCategories;
	}

	/**
	 * Creates an corresponding {@link Intent} based on the given string
	 * identifier.
	 * 
	 * @param identifier
	 *            Unique identifier of the intent based on the intent fields.
	 * @return Intent created from the given identifier
	 */
	public static Intent intentFromIdentifier(String identifier) {
		Intent result = new Intent();
		// Each segment is matched by its prefix, so segment order does not matter. Unknown
		// segments are ignored.
		String[] splitted = identifier.split(";");
		for (String ident : splitted) {
			if (ident.startsWith(actionIdent)) {
				String substr = ident.substring(actionIdent.length());
				// Empty values are skipped, so an intent written without an action, data or type
				// is rebuilt without one.
				if (!substr.equals(""))
					result.setAction(substr);
			} else if (ident.startsWith(dataIdent)) {
				String substr = ident.substring(dataIdent.length());
				if (!substr.equals(""))
					result.setDataAndType(Uri.parse(substr), result.getType());
			} else if (ident.startsWith(typeIdent)) {
				String substr = ident.substring(typeIdent.length());
				if (!substr.equals(""))
					result.setDataAndType(result.getData(), substr);
			} else if (ident.startsWith(componentIdent)) {
				String partsplitted[] = ident.substring(
						componentIdent.length()).split("/");
				// A component is set only when exactly one "/" separates package and class.
				// Otherwise the intent stays without a component.
				if (partsplitted.length == 2) {
					ComponentName components = new ComponentName(
							partsplitted[0], partsplitted[1]);
					result.setComponent(components);
				}
			} else if (ident.startsWith(categoryIdent)) {
				String partsplitted[] = ident.substring(
						categoryIdent.length()).split(":");
				// Empty parts are skipped, so "category=" yields an intent with no categories.
				for (String part : partsplitted) {
					if (!part.equals(""))
						result.addCategory(part);
				}
			}
		}
		return result;
	}

	private static char[] hex_table = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Converts the given byte array [offset, offset+lenght] to a
	 * hexadecimalstring
	 * 
	 * @param data
	 *            Byte to be converted "offset" first byte
	 * @param offset
	 *            First byte of the given array to be converted
	 * @param length
	 *            Number of byte to be converted
	 * @return A hexadecimal string representation of the given byte array
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		int high_nibble, low_nibble;
		// max_length = 2 * length, since one byte consists of 2 nibbles
		StringBuffer buffer = new StringBuffer(2 * length);
		// Reads data[offset] through data[offset + length - 1], producing exactly 2 * length
		// characters.
		for (int i = offset, end = offset + length; i < end; i++) {
			// Masking with 0xf0 before the unsigned shift keeps the index in 0..15 for negative
			// bytes. For example, byte 0xA5 (-91) gives 0xA0 >>> 4 = 10 ('a') and a low nibble of
			// 5, so the output is "a5".
			high_nibble = (data[i] & 0xf0) >>> 4;
			low_nibble = data[i] & 0xf;
			buffer.append(hex_table[high_nibble]);
			buffer.append(hex_table[low_nibble]);
		}
		return buffer.toString();
	}

	/**
	 * Converts the given hexadecimal string to a byte array
	 * 
	 * @param hexString
	 *            String to be converted "offset" first character
	 * @param offset
	 *            Start position of the string to be converted
	 * @param length
	 *            Number of characters to be converted
	 * @return Converted hexadecimal string as byte array or NULL if an error
	 *         occurred
	 */
	public static byte[] fromHexString(String hexString, int offset, int length) {
		int high_nibble, low_nibble;
		// Two characters make one byte, so an odd length returns null.
		if (length % 2 == 0) {
			byte[] result = new byte[length / 2];
			for (int i = offset, end = offset + length, j = 0; i < end; i += 2, j++) {
				// parse high nibble
				high_nibble = Character.digit(hexString.charAt(i), 16);
				// parse low nibble
				low_nibble = Character.digit(hexString.charAt(i + 1), 16);
				// Character.digit returns -1 for a non-hex character, so any invalid character
				// makes the whole result null. Upper and lower case are both accepted.
				if (high_nibble == -1 || low_nibble == -1)
					return null;
				// combine high and low nibble to one byte
				result[j] = (byte) ((high_nibble << 4 & 0xf0) | (low_nibble & 0xf));
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Formats the given time in seconds into clock format, without leading
	 * zeros. 10 seconds are formated as 10 seconds, 3700 seconds are formated
	 * as 1 hour 1 minute 40 seconds.
	 * 
	 * @param context
	 *            Context where the Method is called
	 * @param seconds
	 *            which should converted in a clockstring; for a negative
	 *            value an empty string is returned
	 * @return The converted seconds in the specified format
	 */
	public static String formatTimeNumber(Context context, long seconds) {
		String result = "";
		// A negative input leaves the result as "".
		if (seconds >= 0) {
			// For example, 3700 seconds gives totalMinutes = 61 and remainingSeconds = 40, then
			// hours = 1 and remainingMinutes = 1. The result is "1 hour 1 minute 40 seconds", using
			// the resource strings.
			long totalMinutes = seconds / 60;
			long remainingSeconds = seconds % 60;
			long hours = totalMinutes / 60;
			long remainingMinutes = totalMinutes % 60;
			if (hours > 0) {
				result += Long.toString(hours);
				result += " " + context.getString(R.string.time_hour);
			}
			if (remainingMinutes > 0) {
				if (hours > 0) {
					result += " ";
				}
				result += Long.toString(remainingMinutes);
				result += " " + context.getString(R.string.time_minute);
			}
			// Seconds are shown when non-zero, or when they are the only part, so 0 gives "0" plus
			// the seconds unit. A value of 3600 shows only the hour part.
			if (remainingSeconds > 0 || hours == 0 && remainingMinutes == 0) {
				if (hours > 0 || remainingMinutes > 0) {
					result += " ";
				}
				result += Long.toString(remainingSeconds);
				result += " " + context.getString(R.string.time_second);
			}
		}
		return result;
	}

	/**
	 * Returns the id of the task of the given package name if it is running.
	 * 
	 * @param context
	 *            Where the task to search for is running
	 * @param packageName
	 *            Name of the package for which the task should found
	 * @return On success the task id will be returned, on error or if nothing
	 *         was found 0
	 */
	public static int getTaskId(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningTaskInfo> listTasks;
			// Only the three most recently running tasks are examined. A package whose task is
			// further back gives 0.
			listTasks = activityManager.getRunningTasks(3);
			for (ActivityManager.RunningTaskInfo taskInfo : listTasks) {
				if (taskInfo.topActivity != null) {
					if (packageName.equals(taskInfo.topActivity
							.getPackageName())) {
						return taskInfo.id;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Determines whether a home activity is available in the phone. If the
	 * home intent resolves to the ResolverActivity, no default home is set.
	 * 
	 * @param context
	 *            Context of the current running activity
	 * @return True, if a intent is available, otherwise false.
	 */
	public static boolean isHomeAvailable(Context context) {
		PackageManager pm = context.getPackageManager();
		ResolveInfo resolveInfo = pm
				.resolveActivity(new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME), 0);
		// Returns true if the home intent resolves to an activity other than the system
		// ResolverActivity, which is the chooser shown when no default home is set. It also
		// returns true when the activity info or its name is null.
		return (resolveInfo.activityInfo == null
				|| resolveInfo.activityInfo.name == null || !resolveInfo.activityInfo.name
					.equals("com.android.internal.app.ResolverActivity"));
	}

	/**
	 * Reads one of Seal's string resources by its name, so a plug-in can show Seal's texts.
	 *
	 * @return The string, or an empty one if Seal or the string is not found.
	 */
	public static String getTextResource(PackageManager packageManager, String name) {
		try {
			Resources resources = packageManager.getResourcesForApplication(Version.getMainPackage());
			int id = resources.getIdentifier(name, "string", Version.getMainPackage());
			return id == 0 ? "" : resources.getString(id);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Helper method to convert a drawable into a bitmap. Drawables without an
	 * intrinsic size result in a 1x1 bitmap.
	 */
	public static synchronized Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bmp;
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		// Non-positive intrinsic sizes (-1 means none) would make createBitmap throw, so a 1x1
		// bitmap is returned instead.
		if (!(intrinsicWidth > 0 && intrinsicHeight > 0)) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		bmp = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Without bounds, the drawable would draw into an empty area and the bitmap would stay
		// blank.
		drawable.setBounds(new Rect(0, 0, intrinsicWidth, intrinsicHeight));
		drawable.draw(canvas);
		return bmp;
	}

	/**
	 * Moves the situations array under EXTRA_KEY_SITUATIONS into one string under
	 * EXTRA_KEY_SITUATIONS_2, each entry followed by ";". For example, {"a", "b"} gives "a;b;".
	 * The bundle is changed in place. Without that key it is returned untouched.
	 */
	public static Bundle checkUpdateBundle(Bundle bundle) {
		String[] situations = bundle
				.getStringArray("com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS");
		if (situations != null) {
			bundle.remove("com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS");
			String situationString = new String();
			for (String situation : situations) {
				situationString += situation;
				situationString += ";";
			}
			bundle.putString(
					"com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS_2",
					situationString);
			return bundle;
		}
		return bundle;
	}
}
