/*
 * Holds the helpers for the manager tests and a runnable walk-through. The helpers build fake CDC
 * devices and register them with the shadowed UsbManager. They also send broadcasts and drain the
 * main looper, and read back what the manager wrote. start() goes through the calls in the game's
 * order: attach, list, permission, connect, send, end, detach and pause. It prints each result.
 */
package jp.obreto.cutleryapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: does the host's part and calls the manager as the game's native code does. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * broadcast(PERMISSION_USB) reaches the manager only if it listens for this same action.
	 */
	static final String PERMISSION_USB = "com.android.example.USB_PERMISSION";

	static UsbManager usb() {
		// The application's UsbManager is the object that shadowOf(), grantPermission and
		// removeUsbDevice act on.
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** A device with one interface and one bulk endpoint; address 0x01 is OUT, 0x81 is IN. */
	static UsbDevice device(String name, int endpointAddress) {
		// A single CDC data interface inside a single configuration, so the device's interface 0
		// is this one.
		UsbInterface usbInterface = new UsbInterface(0, 0, "cdc", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(0, "cdc", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		return new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "maker", "card", "1",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
	}

	/** Plugs the device in, without permission. */
	static UsbDevice plug(String name, int endpointAddress) {
		UsbDevice device = device(name, endpointAddress);
		// Passing false leaves the device without permission until grantPermission is called.
		shadowOf(usb()).addOrUpdateUsbDevice(device, false);
		return device;
	}

	/** Sends a broadcast as the system does and lets the main looper deliver it. */
	static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Receivers run on the main looper, so without idle() the callbacks would not yet be
		// logged when a test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String received(int length) throws Exception {
		byte[] bytes = new byte[length];
		// Reads exactly length bytes of what the manager wrote through its sendconn connection, so
		// length must be a byte count.
		shadowOf(CutleryCardSerialManager.getInstance().sendconn).readOutgoingData(bytes);
		return new String(bytes);
	}

	static List<String> callbacks() {
		// Names come back in logged order, one per native callback.
		return ShadowLog.getLogsForTag(ShadowCutleryCardSerialNative.TAG).stream()
				.map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void start() throws Exception {
		// The text can be set with -Dtext; otherwise "HELLO" is sent.
		String text = System.getProperty("text", "HELLO");
		ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
		UsbDevice device = plug("/dev/bus/usb/001/002", 0x01);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		System.out.println("getSerial: " + Arrays.toString(CutleryCardSerialManager.getSerial()));
		boolean permitted = CutleryCardSerialManager.checkSerialPermission(0);
		System.out.println("checkSerialPermission: " + permitted);
		// Permission is granted and announced only if the first check says it is missing.
		if (!permitted) {
			usb().grantPermission(device);
			broadcast(PERMISSION_USB);
			System.out.println("permission granted");
		}
		System.out.println("startSerialConnect: " + CutleryCardSerialManager.startSerialConnect(0));
		System.out.println("sendSerial: " + CutleryCardSerialManager.sendSerial(text));
		// The byte length is used, not the character count, to match what was written.
		System.out.println("device received: " + received(text.getBytes().length));
		CutleryCardSerialManager.endSerialConnect();
		System.out.println("endSerialConnect: port closed");
		// The device is removed before the detach broadcast, as the system would do.
		shadowOf(usb()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Pausing comes last, because after it the receiver no longer gets broadcasts.
		activity.pause();
		System.out.println("callbacks: " + callbacks());
	}
}
