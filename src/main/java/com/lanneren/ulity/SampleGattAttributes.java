/*
 * String UUIDs for the watch's services, characteristics and notification descriptor. Callers
 * compare them with lowercase UUID.toString() output or parse them with UUID.fromString. The ones
 * of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit assigned numbers written in full
 * 128-bit form.
 */
package com.lanneren.ulity;

import android.os.ParcelUuid;

public class SampleGattAttributes {


    public static String SOSWATCH_ADVERT_SERVICE = "4272fc00-494d-494c-4544-55544954414c";
    public static String SOSWATCH_ADVERT_DEVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String SOSWATCH_ADVERT_BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";

    public static String SOSWATCH_FIRMWARE_SERVICE ="f000ffc0-0451-4000-b000-000000000000";

    public static String SOSWATCH_MODEL_CHECK ="00002a24-0000-1000-8000-00805f9b34fb";

    public static String SOSWATCH_FIRMWARE_CHECK ="00002a28-0000-1000-8000-00805f9b34fb";

    public static String SOSWATCH_BATTERY_CHECK ="00002a19-0000-1000-8000-00805f9b34fb";


    /**
     * Parsed once when the class loads. These fields are not final, so a later change to
     * SOSWATCH_ADVERT_SERVICE would not update this value.
     */
    public static final ParcelUuid ParcelUuid_SOSWATCH_ADVERT_SERVICE = ParcelUuid.fromString(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE);


    public static String SOSWATCH_USER_INFO = "4272fc01-494d-494c-4544-55544954414c";
    public static String SOSWATCH_STATUS_REQUEST = "4272fc02-494d-494c-4544-55544954414c";
    public static String SOSWATCH_STATUS_RECEIVE = "4272fc03-494d-494c-4544-55544954414c";
    public static String SOSWATCH_STATUS_CURRENT = "4272fc04-494d-494c-4544-55544954414c";




    /**
     * setCharacteristicNotification writes to this descriptor to turn notifications on or off.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

}
