package com.lanneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SOS watch (a device, not rebuilt) on Robolectric's Bluetooth shadows. It
 * advertises its state to the app's LE scans (02 0A then the state: 00 pair mode, 1 or 4 and
 * above an SOS alarm with that id, anything else plain presence), and when the app connects it
 * offers the watch's GATT services: the status service (request, receive, current), device
 * information (firmware string) and battery (one-byte level). It answers the identify command
 * on the receive characteristic, sends its current state once the app switches its
 * notifications on and keeps every command the app writes: 60 01 (battery read) ends the
 * connection, as the watch goes back to advertising, 60 02 ends its SOS state, 60 03 (paired)
 * ends pair mode, so it then advertises plain presence, and 60 04 puts it into update mode: it
 * restarts and advertises as in pair mode. It runs no DFU transfer.
 * The code that uses it puts it in range and tells it its state.
 */
public class SosWatch {

	public static final byte PAIR_MODE = 0x00;
	public static final byte PRESENT = 0x03;

	static final UUID STATUS_SERVICE = UUID.fromString("4272fc00-494d-494c-4544-55544954414c");
	static final UUID STATUS_REQUEST = UUID.fromString("4272fc02-494d-494c-4544-55544954414c");
	static final UUID STATUS_RECEIVE = UUID.fromString("4272fc03-494d-494c-4544-55544954414c");
	static final UUID STATUS_CURRENT = UUID.fromString("4272fc04-494d-494c-4544-55544954414c");
	static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID FIRMWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final String address;
	private final BluetoothDevice device;
	private final Handler air = new Handler(Looper.getMainLooper());
	private volatile byte state;
	private final String firmware;
	private final int battery;
	private final List<byte[]> writes = new ArrayList<byte[]>();
	private final Set<UUID> notifying = new HashSet<UUID>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic receive, current;

	public SosWatch(String address, byte state, String firmware, int battery) {
		this.address = address;
		this.state = state;
		this.firmware = firmware;
		this.battery = battery;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("SOS Watch");
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	public String address() {
		return address;
	}

	public synchronized List<byte[]> writes() {
		return new ArrayList<byte[]>(writes);
	}

	public boolean wrote(int command) {
		for (byte[] w : writes()) {
			if (w.length == 2 && (w[0] & 0xff) == 0x60 && w[1] == command)
				return true;
		}
		return false;
	}

	public boolean connected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** The advertisement record: flags, the state field (02 0A state) and the name. */
	byte[] record() {
		byte[] name = "SOS Watch".getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[6 + 2 + name.length];
		System.arraycopy(new byte[] {0x02, 0x01, 0x06, 0x02, 0x0A, state}, 0, record, 0, 6);
		record[6] = (byte) (name.length + 1);
		record[7] = 0x09;
		System.arraycopy(name, 0, record, 8, name.length);
		return record;
	}

	/** One advertisement, heard by every LE scan running now. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, record());
		}
	}

	/** The wearer presses the SOS button: the watch alarms with that id and says so. */
	public void sos(int alarmId) {
		state = (byte) alarmId;
		sendCurrent();
	}

	/** The wearer stops the alarm on the watch. */
	public void stop() {
		state = PRESENT;
		sendCurrent();
	}

	/** The watch leaves the app's range. */
	public void leave() {
		if (connected())
			shadowOf(gatt).notifyDisconnection(address);
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		notifying.clear();
		BluetoothGattService status = new BluetoothGattService(STATUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		status.addCharacteristic(new BluetoothGattCharacteristic(STATUS_REQUEST,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		receive = notifier(status, STATUS_RECEIVE);
		current = notifier(status, STATUS_CURRENT);
		shadow.addDiscoverableService(status);
		shadow.addDiscoverableService(readable(DEVICE_INFO, FIRMWARE, firmware.getBytes(StandardCharsets.US_ASCII)));
		shadow.addDiscoverableService(readable(BATTERY_SERVICE, BATTERY_LEVEL, new byte[] {(byte) battery}));
		shadow.allowCharacteristicNotification(receive);
		shadow.allowCharacteristicNotification(current);
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				written(c.getValue().clone());
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					notifying.add(d.getCharacteristic().getUuid());
					if (d.getCharacteristic().getUuid().equals(STATUS_CURRENT))
						sendCurrent();
				}
			}
		});
		// A device answers over the air, after the call that asked it.
		air.post(() -> shadow.notifyConnection(address));
	}

	private static BluetoothGattCharacteristic notifier(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
		service.addCharacteristic(c);
		return c;
	}

	private static BluetoothGattService readable(UUID serviceId, UUID id, byte[] value) {
		BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value);
		service.addCharacteristic(c);
		return service;
	}

	private void written(byte[] value) {
		synchronized (this) {
			writes.add(value);
		}
		if (value.length == 9 && value[0] == 0x28) {
			// Identify: answered with 0x29 and the command's four check bytes.
			notify(receive, new byte[] {0x29, value[5], value[6], value[7], value[8]});
		} else if (value.length == 2 && (value[0] & 0xff) == 0x60 && value[1] == 0x01) {
			air.post(this::leave);
		} else if (value.length == 2 && (value[0] & 0xff) == 0x60 && value[1] == 0x03 && state == PAIR_MODE) {
			state = PRESENT;
		} else if (value.length == 2 && (value[0] & 0xff) == 0x60 && value[1] == 0x04) {
			state = PAIR_MODE;
			air.post(this::leave);
		} else if (value.length == 2 && (value[0] & 0xff) == 0x60 && value[1] == 0x02 && (state == 1 || (state & 0xff) >= 4)) {
			state = PRESENT;
			sendCurrent();
		}
	}

	/**
	 * The current state, one byte, 01 while alarming and 00 otherwise, sent the way the app
	 * decodes it: each byte XORed with a byte of the watch's address.
	 */
	private void sendCurrent() {
		boolean alarming = state == 1 || (state & 0xff) >= 4;
		int key = Integer.parseInt(address.substring(15, 17), 16);
		notify(current, new byte[] {(byte) ((alarming ? 0x01 : 0x00) ^ key)});
	}

	private void notify(BluetoothGattCharacteristic c, byte[] value) {
		air.post(() -> {
			if (connected() && notifying.contains(c.getUuid())) {
				c.setValue(value);
				app.onCharacteristicChanged(gatt, c);
			}
		});
	}
}
