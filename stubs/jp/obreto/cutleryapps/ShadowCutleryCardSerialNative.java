package jp.obreto.cutleryapps;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's native library: a Robolectric shadow that logs each callback's name. */
@Implements(CutleryCardSerialNative.class)
public class ShadowCutleryCardSerialNative {
	public static final String TAG = "CutleryCardSerialNative";

	@Implementation
	public static void didArrowUsbPermission() { Log.i(TAG, "didArrowUsbPermission"); }

	@Implementation
	public static void didDetachUsb() { Log.i(TAG, "didDetachUsb"); }

	@Implementation
	public static void didAttachUsb() { Log.i(TAG, "didAttachUsb"); }
}
