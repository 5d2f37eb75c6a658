/*
 * Pairs a Bluetooth LE watch during the walkthrough and stores its address, battery level and
 * firmware string in shared preferences. onCreateView registers the GATT broadcast receiver and
 * starts an LE scan. The scan callback picks a device whose name contains "SOS" and whose scan
 * record holds a set byte run, then stops scanning and binds BluetoothLEService, and the
 * connection callback connects to that address. After that the receiver drives each step: on
 * service discovery it enables notifications and writes a random handshake, on incoming data it
 * reads the firmware and then the battery a second later, and on the battery reply it stores the
 * level, writes a follow-up command and marks the pairing as done. The next button or onDestroy
 * tears down the receiver, the scan and the binding.
 */
package com.lanneren.startup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.BluetoothLEService;
import com.lanneren.ulity.SampleGattAttributes;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class Walkthough_page2b extends Fragment {
	private TextView tv_pairing,tv_success;
	TextView Next;
	private SharedPreferences prefs;
	private RelativeLayout Layout_a,Layout_b;
	/**
	 * Static, so the bound service reference outlives this fragment instance and is shared with
	 * any later one; onServiceConnected sets it and onServiceDisconnected clears it.
	 */
	private static BluetoothLEService mBluetoothLeService = null;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the matched watch, filled in by the scan callback before binding; connect()
	 * targets it and SendInfoSOSWatch saves it as Panic_Alarm_ID.
	 */
	private String Conadd="";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.activity_walkthough_2b,null);
        //Init Components
        InitComp(view);
        // Scanning must follow InitComp, because InitBLE inside it is what sets mBluetoothAdapter.
        PairingWatch();
        return view;
    }

	private void InitComp(View view) {
		//Init Bluetooth
		InitBLE();
		//Call Prefs
		prefs=((Backgroundapplication)getActivity().getApplicationContext()).getPrefs();
		//Init single comp		
		Next=(TextView) view.findViewById(R.id.walkthough_Page2b_next);
		Next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Walkthough)getActivity()).SwitchFragment(new Walkthough_page3());
				// Navigation happens first. The three teardown calls share one try block, so if
				// unregistering throws, for example because the receiver is already unregistered,
				// the scan stop and the unbind are skipped silently.
				try {
					getActivity().unregisterReceiver(mGattUpdateReceiver);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					getActivity().unbindService(mServiceConnection);
				}
				catch(Exception e) {}					
			}
		});
		
		//pairing button
		tv_pairing =(TextView) view.findViewById(R.id.walkthough_Page2_Intro_1_But);
		//Success
		tv_success = (TextView) view.findViewById(R.id.walkthough_Page2_Success);
	}

	//Read Battery information
		private void ReadSOSWatchBattery(List<BluetoothGattService> gattServices) {		
						
			// Walks every discovered service looking for the battery service, and inside it the
			// battery-check characteristic; if several match, the last one wins.
			if (gattServices !=null) {
				BluetoothGattCharacteristic receivedcharacteristic = null ;
				for (BluetoothGattService gattService : gattServices) {
			        String uuid = gattService.getUuid().toString();
			        if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_BATTERY)){
			        	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			        	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
			        		uuid = gattCharacteristic.getUuid().toString();
			        		if (uuid.equals(SampleGattAttributes.SOSWATCH_BATTERY_CHECK)){
			        			receivedcharacteristic = gattCharacteristic;
			        		}       		       		
			        	}
			        }	
			        			        
				}
			
				// This only issues a read request and returns nothing; the receiver below handles
				// whatever the service broadcasts later.
				if (receivedcharacteristic != null) {
					mBluetoothLeService.readCharacteristic(receivedcharacteristic);        		
				}
			}			
			else {
				// With no service list there is nothing to read, so the connection is dropped.
				mBluetoothLeService.disconnect();
			}
		}
		
		//Read Special Firmware Request    
		private void ReadSOSWatchFirmware(List<BluetoothGattService> gattServices) {		
			Log.d("PA_Debug","ReadSOSWatchFirmware");
			// Same search as the battery read, but in the device service for the firmware-check
			// characteristic, with each characteristic UUID logged for debugging.
			if (gattServices !=null) {
				Log.d("PA_Debug","Check Characteristic");
				BluetoothGattCharacteristic receivedcharacteristic = null ;
				for (BluetoothGattService gattService : gattServices) {
			        String uuid = gattService.getUuid().toString();
			        if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_DEVICE)){
			        	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			        	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
			        		uuid = gattCharacteristic.getUuid().toString();
			        		Log.d("PA_Debug","Check UUID: "+uuid);
			        		if (uuid.equals(SampleGattAttributes.SOSWATCH_FIRMWARE_CHECK)){
			        			receivedcharacteristic = gattCharacteristic;
			        		}       		       		
			        	}
			        }	
			        			        
				}
			
				if (receivedcharacteristic != null) {
					Log.d("PA_Debug","Read Characteristic");
					mBluetoothLeService.readCharacteristic(receivedcharacteristic);        		
				}
			}			
			else {
				Log.d("PA_Debug","No gattServices");
				mBluetoothLeService.disconnect();
			}
		}
		
		@Override
		public void onDestroy() {
			// Same teardown as the next button. If the button has already run it, the first call
			// throws and the empty catch absorbs it, so the remaining calls are skipped.
			try {
				getActivity().unregisterReceiver(mGattUpdateReceiver);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				getActivity().unbindService(mServiceConnection);
			}
			catch(Exception e) {}		
			
			super.onDestroy();
		}
	
	//Pairing
	private void PairingWatch() {
		//Restart the LE scan
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// Stops any scan that uses this callback before starting again, so the call acts as a
		// restart.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	private void InitBLE() {
		//Init Bluetooth scanner
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        
        // The receiver is registered before any scan or bind starts, so it is already listening
        // for the six actions in makeGattUpdateIntentFilter when the service begins broadcasting.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());  
		
	}
	
	//Initial Random handshake
	private byte[] IdentifyCmd() {		
		// Builds a nine-byte handshake: the command byte 0x28, four random bytes, then four check
		// bytes derived from them.
		byte[] orginalByte=new byte[4];
		Random rng = new Random();
	    rng.nextBytes(orginalByte);
	    //Create Response Cmd
	    byte[] finalByte=new byte[4];
	    
	    // Weighted sum of the unsigned random bytes with weights 2 to 5. Its maximum is 255 × 14 =
	    // 3570, which fits in the two bytes taken next. Example: random bytes 1, 2, 3, 4 give Q1 =
	    // 2 + 6 + 12 + 20 = 40.
	    int Q1=((orginalByte[0] & 0xFF) * 2) + ((orginalByte[1] & 0xFF) * 3) + ((orginalByte[2] & 0xFF) * 4) + ((orginalByte[3] & 0xFF) * 5);
	    
	    // Low byte, then high byte of Q1, so 40 becomes 0x28, 0x00.
	    finalByte[0] = (byte) (Q1 & 0xFF);
	    finalByte[1] = (byte) (Q1 >> 8);
	    // XOR pairs byte 0 with byte 2 and byte 1 with byte 3. For 1, 2, 3, 4 that gives 1^3 = 2
	    // and 2^4 = 6, so the full command is 0x28 01 02 03 04 28 00 02 06.
	    finalByte[2] = (byte) ((orginalByte[0] & 0xFF) ^ (orginalByte[2] & 0xFF));
	    finalByte[3] = (byte) ((orginalByte[1] & 0xFF) ^ (orginalByte[3] & 0xFF));
	    
	    byte[] result={(byte)0x28,orginalByte[0],orginalByte[1],orginalByte[2],orginalByte[3],finalByte[0],finalByte[1],finalByte[2],finalByte[3]};
	       
		return result;
	}	
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			int length=scanRecord.length;
			try {				
				// A device whose getName() returns null throws inside contains, and the catch
				// below swallows it, so unnamed devices are ignored.
				if ((length > 0) && (device.getName().contains("SOS")))
				 {
					        									        	
					// Looks for the byte run 0x02, 0x0A, 0x00 anywhere in the scan record; the
					// bound of length minus 2 keeps i+2 in range.
					for (int i = 0; i < scanRecord.length-2; i++) {						
						if (((scanRecord[i] & 0xff) == 0x02) &&
							((scanRecord[i+1] & 0xff) == 0x0A) &&
							((scanRecord[i+2] & 0xff) == 0x00))
					    {
							// The address is saved before binding because onServiceConnected reads
							// Conadd to connect.
							Conadd=device.getAddress();
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							// BIND_AUTO_CREATE starts the service if needed, and the pairing then
							// continues in the connection callback.
							Intent gattServiceIntent = new Intent(getActivity(), BluetoothLEService.class);
				    		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);							
					    }
					}
				}
			}
			catch (Exception e) {
				//Do nothing
			}
		}
	};
	
	// Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stores the service in the static field so that the receiver and the read and write
            // helpers can reach it.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            // Automatically connects to the device upon successful start-up initialization.
            if (mBluetoothLeService.initialize()) {
                mBluetoothLeService.connect(Conadd);
            }
            
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {            
        	// The null check stops a repeated disconnect from calling close() on a cleared
        	// reference.
        	if (mBluetoothLeService !=null) {
        		mBluetoothLeService.close();            
        		mBluetoothLeService = null;
        	}
        }
    };
 // Handles various events fired by the Service.
 	// ACTION_GATT_CONNECTED: connected to a GATT server.
 	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
 	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
 	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
         	
             // Actions are compared as literal strings, which must match what the service
             // broadcasts and what makeGattUpdateIntentFilter registers.
             final String action = intent.getAction();            
             // A connection alone triggers nothing; work starts once services are discovered.
             if ("com.lanneren.sos.watch.ACTION_GATT_CONNECTED".equals(action)) {             	
             }
             else if ("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED".equals(action)) {
            	 // A dropped link ends the binding, and the scan is not restarted here.
            	 getActivity().unbindService(mServiceConnection);            	
             }
             else if ("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
             	// Each discovery sends a freshly generated random handshake.
             	SendRequestSOSWatch(mBluetoothLeService.getSupportGattServices(),IdentifyCmd());
             }

             else if ("com.lanneren.sos.watch.EXTRA_DATA".equals(action)) {   
            	 Log.d("PA_Debug","ACTION_DATA_EXTRA");
            	 ReadSOSWatchFirmware(mBluetoothLeService.getSupportGattServices());
            	 // Firmware is read at once and the battery 1000 ms later, through a Handler on
            	 // the thread running onReceive, so the two reads are not issued back to back.
            	 Handler BattDelay = new Handler();
            	 BattDelay.postDelayed(new Runnable() {					
					@Override
					public void run() {
						ReadSOSWatchBattery(mBluetoothLeService.getSupportGattServices());						
					}
				}, 1000);
            	 
             }
             else if ("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE".equals(action)) {   
            	 Log.d("PA_Debug","ACTION_BATTERY_AVAILABLE");
            	 String data=intent.getStringExtra("DATA_RECEIVED");
            	 // After "%" is removed, DATA_RECEIVED must be a whole number, so "87%" gives 87;
            	 // any other text makes parseInt throw.
            	 data=data.replace("%","");
            	 prefs.edit().putInt("Panic_Alarm_Battery",Integer.parseInt(data)).commit(); 
            	 // Two separate commits: the level first, then the read time in epoch
            	 // milliseconds.
            	 prefs.edit().putLong("Panic_Alarm_Battery_Last_Read",Calendar.getInstance().getTimeInMillis()).commit();
            	 // The follow-up command 0x60 0x03 goes to the status-request characteristic;
            	 // SendInfoSOSWatch also shows the success text and saves the watch address.
            	 byte[] sdata = new byte[2];             	
            	 sdata[0] = (byte)0x60;
            	 sdata[1] = (byte)0x03;             	
            	 SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),sdata);
            	 // Sent only after the preferences are committed, so any listener of
            	 // com.panic.alarm.status.read sees the new values.
            	 Intent BroadData=new Intent("com.panic.alarm.status.read");
            	 getActivity().sendBroadcast(BroadData);
             }
             else if ("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE".equals(action)) {
            	 // The firmware string is stored exactly as received, without parsing.
            	 prefs.edit().putString("Panic_Alarm_Firmware", intent.getStringExtra("DATA_RECEIVED")).commit();
             }
         }
     };
      
     /**
      * The action list must stay in step with the branches in onReceive, or a branch never fires.
      */
     private static IntentFilter makeGattUpdateIntentFilter() {
         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_CONNECTED");
         intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED");
         intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED");
         intentFilter.addAction("com.lanneren.sos.watch.EXTRA_DATA");
         intentFilter.addAction("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE");
         intentFilter.addAction("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE");
         return intentFilter;
     } 
    
   //Enable status notifications and send a request command
   	private void SendRequestSOSWatch(List<BluetoothGattService> gattServices,byte[] data) {
   		// Finds both the status-request characteristic, which is written, and the status-receive
   		// characteristic, which notifies, in the advertised service; the write happens only if
   		// both exist.
   		if (gattServices !=null) {
   			BluetoothGattCharacteristic writecharacteristic=null;
   			BluetoothGattCharacteristic receivedcharacteristic = null ;
   			for (BluetoothGattService gattService : gattServices) {
   		        String uuid = gattService.getUuid().toString();
   		        if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)){
   		        	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
   		        	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
   		        		uuid = gattCharacteristic.getUuid().toString();
   		        		if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)){
   		        			writecharacteristic=gattCharacteristic;        		       		
   		        		}
   		        		else if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_RECEIVE)){
   		        			receivedcharacteristic=gattCharacteristic;        		       		
   		        		}
   		        	}
   		        }	
   		        			        
   			}
   			
   			if ((writecharacteristic !=null) && receivedcharacteristic !=null) {
   				//Notification Setup First
   				final int charaProp = receivedcharacteristic.getProperties();
   				// Notifications are turned on only when the characteristic has PROPERTY_NOTIFY,
   				// but the write goes ahead either way.
   				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {   				
   					mBluetoothLeService.setCharacteristicNotification(receivedcharacteristic, true);   				
   				}
   				//Short delay before writing
   				try {
   				// This pause blocks whatever thread calls the method, which here is the one
   				// running onReceive.
   				Thread.sleep(500);
   				}
   				catch (Exception o) {}
   				
   				mBluetoothLeService.writeCharacteristic(writecharacteristic, data);
   				
   			}
   		}			
   		else {
   			mBluetoothLeService.disconnect();
   		}
   	}
   	
  //Send a command and store the paired watch
  	private void SendInfoSOSWatch(List<BluetoothGattService> gattServices,byte[] data) {
  		// Looks up only the status-request characteristic and sets up no notification.
  		if (gattServices !=null) {
  			BluetoothGattCharacteristic writecharacteristic=null;
  			for (BluetoothGattService gattService : gattServices) {
  		        String uuid = gattService.getUuid().toString();
  		        if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)){
  		        	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
  		        	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
  		        		uuid = gattCharacteristic.getUuid().toString();
  		        		if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)){
  		        			writecharacteristic=gattCharacteristic;        		       		
  		        		}
  		        	}
  		        }	
  		        			        
  			}
  			
  			if (writecharacteristic !=null) {
  				//Send Information
  				mBluetoothLeService.writeCharacteristic(writecharacteristic, data);
  				// The success text, the button label and Panic_Alarm_ID are updated right after
  				// the write call, without waiting for a reply, and only when the characteristic
  				// was found.
  				tv_success.setVisibility(View.VISIBLE);
  				Next.setText(getString(R.string.WalkThough_Action_Continous));
  				prefs.edit().putString("Panic_Alarm_ID",Conadd).commit();
  			}
  		}			
  		else {
  			mBluetoothLeService.disconnect();
  		}
  	}
}
