/*
 * Tests the device list as MainActivity reaches it. The scan button's intent opens the list, the
 * shadow adapter's recorded scan callback plays nearby devices, and the chosen result is handed
 * back to MainActivity. One test picks a device and expects a GATT connection to it; the other
 * backs out and expects no scan left running.
 */
package com.ixmemex.highble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private MainActivity main;
    private Intent deviceListIntent;

    /**
     * Idling runs the click's work so the list's start request is recorded. main and
     * deviceListIntent are kept so the result can be routed back.
     */
    private ActivityController<DeviceListActivity> openDeviceList() {
        main = Launch.start(Robolectric.setupService(UartService.class)).get();
        main.scanTV.performClick();
        ShadowLooper.idleMainLooper();
        deviceListIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceListActivity.class, deviceListIntent).setup();
    }

    @Test
    public void pickingABoardFromTheScanConnectsToIt() {
        DeviceListActivity deviceList = openDeviceList().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(first).setName("HighBle");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");
        scan.onLeScan(first, -50, new byte[0]);
        scan.onLeScan(second, -60, new byte[0]);
        // The first device seen again with another signal strength is a duplicate, so only two
        // rows appear. The second device has no name, so its row repeats the address.
        scan.onLeScan(first, -55, new byte[0]);
        ShadowLooper.idleMainLooper();

        ListView rows = (ListView) deviceList.findViewById(R.id.deviceList);
        assertEquals(2, rows.getCount());
        assertEquals("HighBle\n00:11:22:33:44:01", rows.getItemAtPosition(0));
        assertEquals("00:11:22:33:44:02\n00:11:22:33:44:02", rows.getItemAtPosition(1));
        // Position 1 is the second device, since rows follow the order in which devices were first
        // seen.
        rows.performItemClick(null, 1, 1);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(deviceList.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(deviceList).getResultCode());

        shadowOf(main).receiveResult(deviceListIntent, Activity.RESULT_OK, shadowOf(deviceList).getResultIntent());
        // A recorded GATT on the second device shows that MainActivity connected to the returned
        // address.
        assertFalse(shadowOf(second).getBluetoothGatts().isEmpty());
    }

    @Test
    public void leavingWithoutAChoiceStopsTheScanAndConnectsNothing() {
        ActivityController<DeviceListActivity> controller = openDeviceList();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // No result is set, so it stays RESULT_CANCELED, and only onDestroy stops the scan.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
