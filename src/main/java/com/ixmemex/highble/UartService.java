/*
 * Owns one GATT connection to a board offering the UART service and reports what it learns as
 * local broadcasts, with received bytes in EXTRA_DATA. A client binds, calls initialize, then
 * calls connect with an address. The callback broadcasts the connection, starts service discovery
 * and, on success, announces the services. The client then calls enableTXNotification, and the
 * descriptor callback chains the TX idle notification after it. Writes and notification setup look
 * up their characteristic in RX_SERVICE_UUID through getCharacteristic, which does nothing before
 * connect or after close.
 */
package com.ixmemex.highble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public class UartService extends Service {
    /**
     * The phone writes to RX_CHAR and the board notifies on TX_CHAR; every characteristic is
     * looked up under this one service.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    //The idle pair is the board's own, named by no file: TX_IDLE notifies the 2-byte challenge, RX_IDLE takes the reply.
    public static final UUID TX_IDLE_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_IDLE_CHAR_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the board to send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Gives a client in the same process direct access to this instance.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services can be read only after onServicesDiscovered. On disconnect the handle is
            // kept until close is called.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED", null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //One GATT operation at a time: TX idle's notification is turned on once TX's is written.
            if (TX_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotification(TX_IDLE_CHAR_UUID);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Challenge bytes from TX idle and data from any other notifying characteristic go out
            // under different actions.
            if (TX_IDLE_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_IDLE_AVAILABLE", characteristic.getValue());
            } else {
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic.getValue());
            }
        }
    };

    private void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", data);
        }
        // Receivers registered with LocalBroadcastManager get this later, on the main thread, not
        // during the GATT callback.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Returns false when there is no manager or no adapter; connect needs this to have
        // returned true.
        return mBluetoothAdapter != null;
    }

    public void connect(String address) {
        // autoConnect false makes a direct attempt; each call replaces the stored handle.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the handle makes later writes and notification calls return quietly; a
            // second close does nothing.
            mBluetoothGatt = null;
        }
    }

    public void enableTXNotification() {
        enableNotification(TX_CHAR_UUID);
    }

    private void enableNotification(UUID uuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            return;
        }
        // Turns on local delivery to onCharacteristicChanged; the descriptor write below is what
        // tells the board to start sending.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeRXCharacteristic(byte[] value) {
        write(RX_CHAR_UUID, value);
    }

    public void writeRXIdleCharacteristic(byte[] value) {
        write(RX_IDLE_CHAR_UUID, value);
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        // Returns once the write is queued; its completion is not awaited.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    //null with no connection; a connection without the UART service or characteristic is told with DEVICE_DOES_NOT_SUPPORT_UART.
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
        // For a board with only an unrelated service, as in boardWithoutUartIsDisconnected,
        // service is null and so is the characteristic, which gives the unsupported broadcast.
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART", null);
        }
        return characteristic;
    }
}
