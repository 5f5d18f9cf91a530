/*
 * Wraps Android USB host access in a process-wide singleton, so static entry points can list
 * attached devices, request permission for one, open it as a serial port and write text to it.
 * Devices are addressed by their position when the UsbManager device map is iterated, and
 * getDevice, getSerialPort and checkPermission all use that same walk. A broadcast receiver,
 * registered while a context is set, passes permission grants and attach and detach events to
 * native callbacks. setContext must run before any method that reads m_Context, and only one open
 * port is held at a time.
 */
package jp.obreto.cutleryapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CutleryCardSerialManager {
	
	/**
	 * The action string is used both for the permission PendingIntent and in the receiver filter,
	 * so the two must stay equal.
	 */
	private static final String PERMISSION_USB = "com.android.example.USB_PERMISSION";
	
	public static CutleryCardSerialManager s_Instance = new CutleryCardSerialManager();
	protected Context m_Context = null;	
	
	/**
	 * These fields hold the single open port: makeSerialPort fills them and clearSerialPort closes
	 * and nulls them.
	 */
	UsbDevice senddevice = null;
	UsbDeviceConnection sendconn = null;
	UsbSerialDevice sendserial  = null;
	
	/**
	 * This is the index from the last checkPermission call that had to request permission. The
	 * receiver uses it to find the device again when the answer arrives.
	 */
	protected int checkindex = 0;
	
	public static CutleryCardSerialManager getInstance() {
		return s_Instance;
	}
	
	 
	/**
	 * Each call registers the receiver with the given context, and AppActivity pairs it with
	 * unregister in onPause.
	 */
	public void setContext(Context context)
	{
		m_Context = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction(PERMISSION_USB);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		context.registerReceiver(mReceiver, filter);      
	}
	
	public void unregister(){
		m_Context.unregisterReceiver(mReceiver);
	}

	// ブロードキャストレシーバ
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		//USBパーミッションが通ったら
    		if (PERMISSION_USB.equals(action)) {
    			//許可されたか確認
    			UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
    			// The device is looked up again by the stored index, not taken from the intent, so
    			// the check applies to whatever device holds that position when the broadcast
    			// arrives.
    			UsbDevice device = getDevice(checkindex);
    			if(device != null){
	    			// Native code is notified only on a grant, so a denial produces no callback.
	    			if(usbManager.hasPermission(device)){
		    			CutleryCardSerialNative.didArrowUsbPermission();
	    			}
    			}
    		}
    		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
    			CutleryCardSerialNative.didDetachUsb();
    		}
    		else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
    			CutleryCardSerialNative.didAttachUsb();
    		}
    	}
    };
	
    
    //シリアルポート情報取得
	public String[] getSerialPort(){
		
	    List<String> list = new ArrayList<String>();	
		UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
	    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

	    //戻り値作成
	    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	    while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            list.add(device.getDeviceName()); 
        }
	    
	    // With no devices attached, the result is an empty array, never null.
	    String[] ret = new String[0];
	    if( list.size() > 0 ){
	    	ret = list.toArray(new String[0]);
	    }
		
		return ret;
	}

	//シリアル接続作成
	public boolean makeSerialPort(int index){
		
		boolean ret = false;
		// Any earlier port is closed first, so the manager never holds two connections.
		clearSerialPort();
		
		///シリアル接続作成
		UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		
		senddevice = getDevice(index);
		// An index outside the device list ends the attempt with false.
		if(senddevice == null){ return ret; }
		
        
        sendconn = usbManager.openDevice(senddevice);
        if( sendconn == null ){ return ret; }

        sendserial = UsbSerialDevice.createUsbSerialDevice(senddevice, sendconn);
        // If the device type is unsupported or fails to open, everything is released and false is
        // returned.
        if( sendserial == null || !sendserial.open() ){
        	clearSerialPort();
        }else{
        	// The port is set to 115200 baud, 8 data bits, no parity, 1 stop bit and no flow
        	// control.
        	sendserial.setBaudRate(115200);
    		sendserial.setDataBits(UsbSerialInterface.DATA_BITS_8);
    		sendserial.setParity(UsbSerialInterface.PARITY_NONE);
    		sendserial.setStopBits(UsbSerialInterface.STOP_BITS_1);
    		sendserial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);        	        	
        	
            ret = true;
        }
		
		return ret;		
	}
	
	//シリアルポートに送信
	public boolean sendSerialPort(String msg){
		boolean ret = false;
		if(sendserial == null){ return ret; }
		
		// String.getBytes uses the platform default charset. True only means the bytes were handed
		// to write.
		sendserial.write(msg.getBytes());
		ret = true;
		
		return ret;		
	}
	
	//シリアルポートクリア
	public void clearSerialPort(){
		if(sendserial != null){ sendserial.close(); }
		if(sendconn != null){ sendconn.close(); }
		sendserial = null;
		sendconn = null;
		senddevice = null;
	}	
	
	
	//パーミッションのチェック(パーミッション取得リクエスト)
	public boolean checkPermission(int index){

		// Returns true only when permission is already held. Otherwise it starts a request and
		// returns false, and a later grant reaches native code through the receiver.
		boolean ret = false;
		
		UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		
		//許可されているか確認
        UsbDevice device = getDevice(index);
        if(device == null){ return ret; }
        if(!usbManager.hasPermission(device)){
        	checkindex = index;
        	//パーミッションを要求
			usbManager.requestPermission(device, PendingIntent.getBroadcast(
					m_Context, 0, new Intent(
							PERMISSION_USB), 0));
        }else{
        	ret = true;
        }
		return ret;
	}
	
    
    //デバイス取得
	public UsbDevice getDevice(int index){

		// Counts positions while iterating the map's values. For example, index 2 returns the
		// third device visited, and a negative index or one at or past the map size returns null.
		UsbDevice ret = null;
		UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		
	    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
	    
	    //デバイスを取得
	    int tmpindex = 0;
	    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	    while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            if(tmpindex == index){
            	ret = device;
            	break;
            }
            tmpindex++;
        }
		return ret;
	}    
	
	
	
    
    /**
     * Each static wrapper checks the singleton and falls back to an empty array or false instead
     * of delegating.
     */
    public static String[] getSerial(){
    	
    	if( s_Instance == null ) return new String[0]; 
    	return s_Instance.getSerialPort();
    }
    
    public static boolean startSerialConnect(int index){
    	if( s_Instance == null ) return false; 
    	return s_Instance.makeSerialPort(index);
    }
    
    public static boolean sendSerial(String msg){
    	if( s_Instance == null ) return false; 
    	return s_Instance.sendSerialPort(msg);
    }
    
    public static void endSerialConnect(){
    	if( s_Instance == null ) return; 
    	s_Instance.clearSerialPort();
    }

    public static boolean checkSerialPermission(int index){
    	if( s_Instance == null ) return false; 
    	return s_Instance.checkPermission(index);
    }
    
}
