/*
 * Activity hosting the app, which sets the USB manager's context on resume and unregisters its USB
 * broadcast receiver on pause.
 */
package jp.obreto.cutleryapps;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	@Override
	public void onResume() {
		super.onResume();
		CutleryCardSerialManager.getInstance().setContext(this);
	}
    
	@Override
	public void onPause() {
		super.onPause();
		CutleryCardSerialManager.getInstance().unregister();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
