package com.felhr.usbserial;

/**
 * Stand-in for the USB serial library's interface, with the calls the manager makes. The line
 * settings are the codes of a CDC SET_LINE_CODING request.
 */
public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int PARITY_NONE = 0;
	int STOP_BITS_1 = 0;
	int FLOW_CONTROL_OFF = 0;

	boolean open();
	void write(byte[] buffer);
	void close();
	void setBaudRate(int baudRate);
	void setDataBits(int dataBits);
	void setStopBits(int stopBits);
	void setParity(int parity);
	void setFlowControl(int flowControl);
}
