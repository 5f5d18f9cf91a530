/*
 * Native callbacks the receiver fires for permission, detach and attach.
 */
package jp.obreto.cutleryapps;

public class CutleryCardSerialNative {
	public static native void didArrowUsbPermission();
	public static native void didDetachUsb();
	public static native void didAttachUsb();	
}
