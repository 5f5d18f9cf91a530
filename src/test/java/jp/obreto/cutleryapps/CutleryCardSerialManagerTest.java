/*
 * Tests the serial manager's static entry points in Robolectric. Each test gives the manager a new
 * shared instance and launches AppActivity. It then uses Start's helpers to plug in fake USB
 * devices, grant permission and send system broadcasts. Callbacks to the game are checked through
 * the names the shadowed native class logs. Written bytes are read back from the connection the
 * manager keeps.
 */
package jp.obreto.cutleryapps;

import static jp.obreto.cutleryapps.CutleryCardSerialManager.*;
import static jp.obreto.cutleryapps.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class CutleryCardSerialManagerTest {
	/**
	 * Two device paths, so listing can show distinct names.
	 */
	static final String NAME = "/dev/bus/usb/001/002", OTHER = "/dev/bus/usb/001/003";
	ActivityController<AppActivity> activity;

	@Before
	public void launch() {
		// A fresh static instance before the activity is built keeps a port or state from one test
		// out of the next.
		s_Instance = new CutleryCardSerialManager();
		activity = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void pauseUnregistersTheReceiver() {
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		activity.pause();
		// This attach comes after pause, yet only one callback is expected, so pausing must stop
		// the receiver.
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertEquals(List.of("didAttachUsb"), callbacks());
	}

	@Test
	public void attachAndDetachReachTheGame() {
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		assertEquals(List.of("didAttachUsb", "didDetachUsb"), callbacks());
	}

	@Test
	public void getSerialNamesEachDevice() {
		// With nothing plugged in the result is an empty array, not null.
		assertEquals(0, getSerial().length);
		plug(NAME, 0x01);
		plug(OTHER, 0x01);
		String[] names = getSerial();
		// The tests do not fix the order of names, so they are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] { NAME, OTHER }, names);
	}

	@Test
	public void permissionIsReportedOnceGranted() {
		UsbDevice device = plug(NAME, 0x01);
		assertFalse(checkSerialPermission(0));
		broadcast(PERMISSION_USB);
		// The permission broadcast alone gives no callback while the device still lacks
		// permission.
		assertEquals(List.of(), callbacks());
		usb().grantPermission(device);
		broadcast(PERMISSION_USB);
		assertEquals(List.of("didArrowUsbPermission"), callbacks());
		assertTrue(checkSerialPermission(0));
		// Only one device is plugged in, so index 1 has no permission to report.
		assertFalse(checkSerialPermission(1));
	}

	@Test
	public void startSerialConnectOpensACdcDevice() {
		UsbDevice device = plug(NAME, 0x81);
		// Endpoint 0x81 is IN only, and UsbSerialDevice.createUsbSerialDevice needs a bulk OUT
		// endpoint, so no port can be made.
		assertFalse(startSerialConnect(0));
		shadowOf(usb()).removeUsbDevice(device);
		plug(NAME, 0x01);
		// With one device, index 1 is out of range and connecting fails.
		assertFalse(startSerialConnect(1));
		assertTrue(startSerialConnect(0));
	}

	/** A connection whose interface another driver holds. */
	@Implements(UsbDeviceConnection.class)
	public static class ClaimedConnection extends ShadowUsbDeviceConnection {
		/**
		 * Refusing the claim makes UsbSerialDevice.open return false.
		 */
		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) { return false; }

		@Implementation
		protected boolean releaseInterface(UsbInterface usbInterface) { return false; }
	}

	@Test
	@Config(shadows = ClaimedConnection.class)
	public void startSerialConnectFailsWhenThePortDoesNotOpen() {
		plug(NAME, 0x01);
		assertFalse(startSerialConnect(0));
		// A port that failed to open is not kept, so nothing can be sent.
		assertFalse(sendSerial("AB"));
	}

	@Test
	public void sendSerialWritesToTheOpenPort() throws Exception {
		// Before any connect there is no port to write to.
		assertFalse(sendSerial("AB"));
		plug(NAME, 0x01);
		startSerialConnect(0);
		assertTrue(sendSerial("AB"));
		assertTrue(sendSerial("CD"));
		// Both writes go to the same connection in order, so four bytes read back give "ABCD".
		assertEquals("ABCD", received(4));
	}

	@Test
	public void endSerialConnectClosesThePort() {
		plug(NAME, 0x01);
		startSerialConnect(0);
		endSerialConnect();
		// Once the port is closed, sends fail again.
		assertFalse(sendSerial("AB"));
	}

	@Test
	public void attachIntentOffersAppActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits resolution to this app's own activities.
		Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
		assertEquals(AppActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
	}
}
