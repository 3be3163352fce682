/*
 * Lists nearby Bluetooth LE devices while a scan runs and hands the tapped one's address back to
 * the activity that started it. The scan starts in onCreate. Each result is posted to the main
 * thread, where a new device is added once to mDevices and once as a row, so row positions and
 * list indexes always match. A tap stops the scan and finishes with RESULT_OK and the address
 * under EXTRA_DEVICE. Leaving any other way ends in onDestroy, which also stops the scan.
 */
package com.ixmemex.highble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
    private BluetoothAdapter mBtAdapter;
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mDeviceAdapter;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive off the main thread, so the adapter and mDevices are touched
            // only here, on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        String name = device.getName();
                        // A device without a name shows its address on both lines.
                        mDeviceAdapter.add((name != null ? name : device.getAddress()) + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.deviceList);
        deviceList.setAdapter(mDeviceAdapter);
        deviceList.setOnItemClickListener(this);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBtAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBtAdapter.stopLeScan(mLeScanCallback);
        Intent result = new Intent();
        result.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.get(position).getAddress());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.stopLeScan(mLeScanCallback);
    }
}
