/*
 * Runs one Bluetooth LE GATT client for a single watch and turns its events into app-wide
 * broadcasts. Clients bind through LocalBinder and must call initialize() before connect().
 * connect() opens a new client or reuses the current one. mGattCallback broadcasts connection
 * changes, finished discovery, read results and notifications, with byte values formatted as text
 * under the "DATA_RECEIVED" extra. Service discovery starts 1500 ms after each connection on
 * discover_handler. close() disconnects, refreshes the cache and closes the client 500 ms later on
 * a timer thread, which then sets mBluetoothGatt to null.
 */
package com.lanneren.ulity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothLEService extends Service {

    public final static String ACTION_GATT_CONNECTED ="com.lanneren.sos.watch.ACTION_GATT_CONNECTED" ;
    public final static String ACTION_GATT_DISCONNECTED ="com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED" ;
    public final static String ACTION_GATT_SERVICES_DISCOVERED ="com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED" ;
    public final static String ACTION_DATA_AVAILABLE ="com.lanneren.sos.watch.ACTION_DATA_AVAILABLE" ;
    public final static String ACTION_DATA_CURRENT ="com.lanneren.sos.watch.CURRENT_DATA" ;
    public final static String ACTION_DATA_EXTRA ="com.lanneren.sos.watch.EXTRA_DATA" ;
    public final static String ACTION_BATTERY_AVAILABLE ="com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE" ;
    public final static String ACTION_MODEL_AVAILABLE ="com.lanneren.sos.watch.ACTION_MODEL_AVAILABLE" ;
    public final static String ACTION_FIRMWARE_AVAILABLE ="com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE" ;
    public final static String ACTION_SOS_INACTIVE_ALARM ="com.lanneren.sos.watch.SOS.INACTIVE_ALARM" ;
    public final static String ACTION_SOS_ACTIVE_ALARM ="com.lanneren.sos.watch.SOS.ACTIVE_ALARM" ;
    public final static String ACTION_SOS_POST_LOCATION ="com.lanneren.sos.watch.SOS.POST_LOCATION" ;
    public final static String ACTION_SOS_TEST ="com.lanneren.sos.watch.SOS_TEST" ;
    public final static String ACTION_STOP_ALARM ="com.lanneren.sos.watch.STOP_ALARM" ;

    /**
     * Address passed to the last connect() that created a client; connect() compares against it to
     * decide whether to reuse mBluetoothGatt.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The client this instance opened; the discovery runnable and close() use only this one.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Stops a second discovery from being scheduled while one is queued. The connection callback
     * sets it, and both the runnable and a disconnect clear it.
     */
    Boolean is_discovery_pending = false;
    /**
     * Created when the field is initialised, so it posts to the looper of the thread that built
     * the service, and discover_runnable runs there.
     */
    Handler discover_handler = new Handler();


    Runnable discover_runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("test","Postpone service discovery");
            if(mBluetoothGatt == null)
            {
                Log.d("test","mBluetoothGatt is null, can't discoverServices");
            }
            else
            {
                // The result comes back later through onServicesDiscovered.
                mBluetoothGatt.discoverServices();

            }
            // Cleared even when there is no client, so the next CONNECTED event can schedule
            // discovery again.
            is_discovery_pending=false;
        }
    };



    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt ,int status,int newState)
        {
            Log.d("PanicAlarm","newState:" + newState);
            String intextAction;

            // status is not checked; newState alone decides the branch, and states other than
            // connected or disconnected broadcast nothing.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.d("PanicAlarm","Connected");
                intextAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intextAction);

                // Delay service discovery so the link can settle first
                if(is_discovery_pending ==false)

                {
                    is_discovery_pending=true;
                    // For example, two CONNECTED events 200 ms apart post only one runnable, which
                    // fires 1500 ms after the first.
                    discover_handler.postDelayed(discover_runnable,1500);
                }


            }
            else if(newState ==BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.d("PanicAlarm","Disconnected");
                // Clearing the flag lets the next connection schedule its own discovery.
                is_discovery_pending=false;
                intextAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intextAction);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,int status)
        {
            Log.d("PanicAlarm","onServicesDiscovered");
            // On a failed discovery nothing is broadcast, so listeners get no services-discovered
            // event for that attempt.
            if(status ==BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
        {
            Log.d("PA_Debug","onCharacteristicRead");
            if(status ==BluetoothGatt.GATT_SUCCESS)
            {
                Log.d("PA_Debug","Characteristic: "+characteristic.getUuid().toString());

                // UUID.toString() gives lowercase hex, so these string constants must stay
                // lowercase to match. Reads of any other characteristic are dropped.
                if(characteristic.getUuid().toString().equals(SampleGattAttributes.SOSWATCH_BATTERY_CHECK)  )
                {
                    UpdateDeviceData(ACTION_BATTERY_AVAILABLE,characteristic);
                }
                else if(characteristic.getUuid().toString().equals(SampleGattAttributes.SOSWATCH_MODEL_CHECK)  )
                {
                    UpdateDeviceData(ACTION_MODEL_AVAILABLE,characteristic);
                }
                else if(characteristic.getUuid().toString().equals(SampleGattAttributes.SOSWATCH_FIRMWARE_CHECK))
                {
                    UpdateDeviceData(ACTION_FIRMWARE_AVAILABLE,characteristic);
                }
            }

        }

        // Broadcasts the value as uppercase hex pairs, each followed by a space, e.g. bytes 0x01
        // 0xA0 become "01 A0 ". A null or empty value sends nothing.
        private void CurrentDataUpdate( String action,BluetoothGattCharacteristic characteristic)
        {
            final Intent intent = new Intent(action);
            final byte[] data = characteristic.getValue();
            if(data !=null && data.length > 0)
            {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar :data)
                {
                    stringBuilder.append(String.format("%02X ",byteChar));
                }
                intent.putExtra("DATA_RECEIVED", stringBuilder.toString());

                sendBroadcast(intent);

            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
        {

            Log.d("PA_Debug","onCharacteristicChanged");
            // Notifications from the current-status characteristic go out as ACTION_DATA_CURRENT.
            // Every other notification goes out as ACTION_DATA_EXTRA, in the same hex format.
            if(characteristic.getUuid().toString().equals(SampleGattAttributes.SOSWATCH_STATUS_CURRENT))
            {
                Log.d("PA_Debug","Current data!");
                CurrentDataUpdate(ACTION_DATA_CURRENT,characteristic);
            }
            else
            {
                Log.d("PA_Debug","Data extra!");
                broadcastUpdate(ACTION_DATA_EXTRA,characteristic);
            }



        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt  gatt,BluetoothGattCharacteristic  characteristic,int  status)
        {
            super.onCharacteristicWrite(gatt,characteristic,status);

        }


    };


    /**
     * For in-process binding: the bound client casts the IBinder and calls getService() to reach
     * the public methods directly.
     */
    public  class LocalBinder extends Binder
    {
        public BluetoothLEService getService()
        {
            return BluetoothLEService.this;
        }
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached service list
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        Log.d("PanicAlarm","refreshDeviceCache");
        try {
            // A missing method throws NoSuchMethodException, and a null gatt throws
            // NullPointerException; both are caught below and give false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                // The hidden method returns a boolean, which is unboxed here and returned as the
                // refresh result.
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Sends only the action, with no extras.
     */
    private void broadcastUpdate(final String action)
    {
        Log.d("PanicAlarm","broadcastUpdate");
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Turns a read value into a readable string: battery as a decimal number, model and firmware
     * as text. A null or empty value sends nothing.
     */
    private void UpdateDeviceData(final String action,final BluetoothGattCharacteristic cha)
    {

        final Intent intent = new Intent(action);
        final byte[] data = cha.getValue();

        if(data !=null && data.length > 0)
        {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar :data)
            {
                stringBuilder.append(String.format("%02X ",byteChar));
            }
            String OutString;

            // Each byte is rebuilt from its hex pair, stepping 3 characters past the space. For
            // example, "41 42 " gives "41" → 'A' at i=0 and "42" → 'B' at i=3, so the result is
            // "AB".
            if (! action.equals(ACTION_BATTERY_AVAILABLE))
            {
                // Model and firmware values are ASCII text
                StringBuilder output = new StringBuilder();
                for(int i=0;i < stringBuilder.toString().length();i+=3)
                {
                    String str = stringBuilder.toString().substring(i,i+2);
                    output.append((char)Integer.parseInt(str,16));
                }
                OutString = output.toString();
            }
            else
            {
                String BatteryString =stringBuilder.toString();

                // Reads the value as one byte: 0x64 gives "64 ", the trailing space is dropped,
                // and the result is "100". Negative bytes are formatted unsigned, so 0xFF gives
                // "255".
                OutString= String.valueOf(Integer.parseInt(stringBuilder.toString().substring(0,BatteryString.length()-1),16));

            }
            // Every data broadcast in this class uses this same extra key.
            intent.putExtra("DATA_RECEIVED", OutString);
            sendBroadcast(intent);
        }
    }

    private void broadcastUpdate(final String action,final BluetoothGattCharacteristic cha)
    {
        Log.d("PanicAlarm","broadcastUpdate2");
        final Intent intent = new Intent(action);
        final byte[] data = cha.getValue();
        if(data !=null && data.length > 0)
        {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar :data)
            {
                stringBuilder.append(String.format("%02X ",byteChar));
            }


            intent.putExtra("DATA_RECEIVED", stringBuilder.toString());
            Log.d("PanicAlarm","sendBroadcast: " + stringBuilder.toString());
            sendBroadcast(intent);
        }
    }




    /**
     * Refreshes first so the stack drops its cached service list and reads the services from the
     * device again. Needs a non-null mBluetoothGatt.
     */
    public void servicediscover() {
        Log.d("PanicAlarm","servicediscover");
        refreshDeviceCache(mBluetoothGatt);
        mBluetoothGatt.discoverServices();

    }


    /**
     * Discovers without refreshing, so the stack may answer from its cached service list.
     */
    public void servicediscover_S0()
    {
        mBluetoothGatt.discoverServices();
    }



    /**
     * Must succeed before connect(), which returns false while mBluetoothAdapter is null. The
     * manager is fetched only once, but the adapter is fetched again on every call.
     */
    public boolean initialize()
    {
        Log.d("PanicAlarm","BLE Init");

        if(mBluetoothManager ==null)
        {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if(mBluetoothManager == null)
            {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if(mBluetoothAdapter ==null)
        {
            return false;
        }
        return true;
    }


    public boolean connect(final String address)
    {
        Log.d("PanicAlarm","Connect");
        if(mBluetoothAdapter ==null || address ==null)
        {
            Log.d("PanicAlarm","mBluetoothAdapter or address is null");
            return false;
        }

        // Reuse the existing GATT client for the same device
        if(mBluetoothDeviceAddress !=null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt !=null)
        {
            Log.d("PanicAlarm","check case 2");

            if(mBluetoothGatt.connect())
            {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            else
            {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if(device ==null)
        {
            Log.d("PanicAlarm","Device is null");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt. Returning true means the
        // attempt started; the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this,false,mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState =STATE_CONNECTING;
        Log.d("PanicAlarm","Device is connecting");
        return true;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        // Returns silently with no client; a successful read arrives in onCharacteristicRead and
        // is broadcast from there.
        if(mBluetoothAdapter ==null || mBluetoothGatt ==null)
        {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled)
    {
        if(mBluetoothAdapter ==null || mBluetoothGatt ==null)
        {
            return;
        }
        // This call only enables local delivery. Writing the client configuration descriptor below
        // tells the watch to start or stop sending. The characteristic must have that descriptor,
        // because getDescriptor returns null when it is absent.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor =characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Default write type, so the watch acknowledges the write. Needs connect() to have created the
     * client. A null characteristic or value sends nothing.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] value)
    {

        if(characteristic !=null && value !=null )
        {

            characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothGatt.writeCharacteristic(characteristic);

        }
    }

    /**
     * Writes without asking the watch for a response. A null characteristic or value sends nothing.
     */
    public void writeCharacteristic_without_response(BluetoothGattCharacteristic characteristic,byte[] value)
    {

        if(characteristic !=null && value !=null )
        {

           characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(characteristic);

        }
    }


    /**
     * Keeps the client, so a later connect() to the same address can reuse it. The disconnection
     * is broadcast from the callback.
     */
    public void disconnect()
    {
        Log.d("PA_Debug","Disconnect");
        if(mBluetoothAdapter ==null || mBluetoothGatt ==null)
        {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close()
    {
        Log.d("PanicAlarm","Close");
        if(mBluetoothGatt !=null)
        {

            // Refreshing after the disconnect makes the next connection read services from the
            // device instead of the cache.
            mBluetoothGatt.disconnect();

            refreshDeviceCache(mBluetoothGatt);


            // Close the GATT client shortly after disconnecting
            Timer delay = new Timer(true);
            // A daemon Timer thread closes the client 500 ms later. Any exception from close is
            // ignored and the field is set to null either way. Each close() starts a new timer.
            delay.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        mBluetoothGatt.close();
                    } catch (Exception e) {

                    }
                    mBluetoothGatt = null;
                }
            }, 500 );

        }
    }


    /**
     * Returns null before the first connect() or after close()'s timer has run; otherwise it
     * returns the services from the client's last discovery.
     */
    public List<BluetoothGattService> getSupportGattServices()
    {
        return (mBluetoothGatt ==null) ? null : mBluetoothGatt.getServices();
    }


    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();
    @Override
    public void onDestroy()
    {
        // The client's close runs 500 ms later on the timer thread, after this method has
        // returned.
        close();
        Log.d("debugMessage","BLE Destroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent  intent)
    {
        // Returns the superclass result, which by default is false, so onRebind is not requested.
        return super.onUnbind(intent);
    }

}
