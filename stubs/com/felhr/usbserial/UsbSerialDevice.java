package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the USB serial library: a CDC-style driver that writes to the first interface with a
 * bulk OUT endpoint and sends each line setting as a SET_LINE_CODING request.
 */
public class UsbSerialDevice implements UsbSerialInterface {
	private static final int TIMEOUT = 1000;
	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private final UsbEndpoint out;
	private int baudRate = 9600, dataBits = DATA_BITS_8, stopBits = STOP_BITS_1, parity = PARITY_NONE;

	private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint out) {
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.out = out;
	}

	/** Null when the device has no interface with a bulk OUT endpoint. */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(e);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
						&& endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					return new UsbSerialDevice(connection, usbInterface, endpoint);
				}
			}
		}
		return null;
	}

	public boolean open() { return connection.claimInterface(usbInterface, true); }

	public void write(byte[] buffer) { connection.bulkTransfer(out, buffer, buffer.length, TIMEOUT); }

	public void close() { connection.releaseInterface(usbInterface); }

	public void setBaudRate(int baudRate) { this.baudRate = baudRate; setLineCoding(); }

	public void setDataBits(int dataBits) { this.dataBits = dataBits; setLineCoding(); }

	public void setStopBits(int stopBits) { this.stopBits = stopBits; setLineCoding(); }

	public void setParity(int parity) { this.parity = parity; setLineCoding(); }

	/** Only FLOW_CONTROL_OFF is offered, and it needs no request. */
	public void setFlowControl(int flowControl) { }

	private void setLineCoding() {
		byte[] coding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
				(byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits };
		connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), coding, coding.length, TIMEOUT);
	}
}
