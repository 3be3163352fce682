/*
 * Runs UartService against a simulated board through MainActivity's own screens. Before every
 * test, pickBoard taps the scan button and returns a chosen address as the device list would, so
 * MainActivity connects and the shadow GATT it creates becomes the board. connectUartBoard then
 * offers the UART service and reports the connection, which drives discovery and both notification
 * enables. Writes are checked through the board's latest written bytes, and notifications are
 * delivered by calling the GATT callback directly.
 */
package com.ixmemex.highble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/** The board: Robolectric's ShadowBluetoothGatt, offering the UART service through the real UartService. */
@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {
    /**
     * The same address is returned from the list, looked up for the GATT and reported as
     * connected.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private MainActivity activity;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt board;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic txIdle;

    @Before
    public void pickBoard() {
        activity = Launch.start(Robolectric.setupService(UartService.class)).get();
        Intent picked = new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, ADDRESS);
        activity.scanTV.performClick();
        ShadowLooper.idleMainLooper();
        Intent deviceList = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), deviceList.getComponent().getClassName());
        // DeviceListActivity itself never runs here; its result is handed straight to
        // MainActivity.
        shadowOf(activity).receiveResult(deviceList, Activity.RESULT_OK, picked);
        // Receiving the result made MainActivity connect, which recorded this first GATT.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        board = shadowOf(gatt);
    }

    private void connectUartBoard() {
        BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(characteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        uart.addCharacteristic(characteristic(UartService.RX_IDLE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        tx = characteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        txIdle = characteristic(UartService.TX_IDLE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Both notifying characteristics need a CCCD for enableNotification to write, and the
        // board must allow notification on them.
        for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[]{tx, txIdle}) {
            notifying.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(notifying);
            board.allowCharacteristicNotification(notifying);
        }
        // The service is added before the connection is reported so that discovery finds it.
        // Idling then delivers the broadcasts that lead MainActivity to enable TX, after which the
        // descriptor callback enables TX idle.
        board.addDiscoverableService(uart);
        board.notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        return new BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are cut to one byte, so 0xFF becomes -1, since Java bytes are signed.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private void notifyBoard(BluetoothGattCharacteristic characteristic, int... values) {
        characteristic.setValue(bytes(values));
        // Calls the callback as the board would on a notification; idling lets MainActivity's
        // receiver handle the broadcast.
        board.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.idleMainLooper();
    }

    private void assertWritten(int... values) {
        // Only the most recent write is compared, so each check must follow the action it tests.
        assertArrayEquals(bytes(values), board.getLatestWrittenBytes());
    }

    @Test
    public void connectingShowsDisconnectAndEnablesBothNotifications() {
        connectUartBoard();
        assertEquals("断开", activity.scanTV.getText().toString());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(UartService.CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, txIdle.getDescriptor(UartService.CCCD).getValue());
    }

    @Test
    public void boardWithoutUartIsDisconnected() {
        board.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        board.notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        // MainActivity enables TX after discovery, the lookup finds no UART service, and the
        // unsupported broadcast ends with the connection closed.
        assertTrue(board.isClosed());
        assertEquals("连接", activity.scanTV.getText().toString());
    }

    @Test
    public void tappingDisconnectClosesTheConnection() {
        connectUartBoard();
        activity.scanTV.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(board.isClosed());
        assertEquals("连接", activity.scanTV.getText().toString());
    }

    @Test
    public void dataTabSwapsPanelsAndQueriesTheBoard() {
        connectUartBoard();
        activity.dataTV.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.dataR.getVisibility());
        assertEquals(View.GONE, activity.switchR.getVisibility());
        assertWritten(0x03, 0xFF, 0xFF);
    }

    @Test
    public void relaySwitchesWriteTheirCommands() {
        connectUartBoard();
        activity.ele1St.setChecked(true);
        assertWritten(0x01, 0x01, 0x01, 0x01, 0x00);
        activity.ele2St.setChecked(true);
        // In these frames the third byte picks the relay, 0x01 or 0x02, and the fourth is 1 for on
        // and 0 for off.
        assertWritten(0x01, 0x01, 0x02, 0x01, 0x00);
        activity.allSt.setChecked(true);
        activity.allSt.setChecked(false);
        // Turning all on and back off leaves the off frame as the latest write, with 0xFF in the
        // relay byte.
        assertWritten(0x01, 0x01, 0xFF, 0x00, 0x00);
    }

    @Test
    public void timersWriteRelayStateAndMinutes() {
        connectUartBoard();
        activity.time1on.setText("5");
        activity.time1on.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertWritten(0x01, 0x01, 0x01, 0x01, 5);
        activity.time2off.setText("30");
        activity.time2off.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The last byte carries the minutes typed, 5 and 30 here, where a plain switch sends 0.
        assertWritten(0x01, 0x01, 0x02, 0x00, 30);
    }

    @Test
    public void boardDataIsShown() {
        connectUartBoard();
        // The last two bytes 0x34, 0x12, read low byte first, make 0x1234, which is 4660.
        notifyBoard(tx, 0x02, 0x03, 0x01, 0x34, 0x12);
        assertEquals("4660", activity.adc1ET.getText().toString());
        notifyBoard(tx, 0x02, 0x01, 0x00, 0x01, 0x00);
        assertTrue(activity.ele1St.isChecked() && !activity.ele2St.isChecked());
        // 25 and 6 show as whole and tenth, giving 25.6; likewise 60 and 2 give 60.2.
        notifyBoard(tx, 0x02, 0x04, 0x01, 25, 6, 60, 2);
        assertEquals("25.6", activity.temET.getText().toString());
        assertEquals("60.2", activity.humT.getText().toString());
        notifyBoard(tx, 0x02, 0x02, 0x02, 0x01);
        assertEquals("1", activity.io2ET.getText().toString());
        // One frame starting 0x04 updates switches and readings at once, changing io2 from 1 to 0
        // and adc1 from 4660 to 258.
        notifyBoard(tx, 0x04, 0xFF, 0xFF, 0x01, 0x01, 0x01, 0x00, 0x02, 0x01, 0x03, 0x00, 20, 1, 55, 3);
        assertTrue(activity.allSt.isChecked());
        assertEquals("0", activity.io2ET.getText().toString());
        assertEquals("258", activity.adc1ET.getText().toString());
        assertEquals("3", activity.adc2ET.getText().toString());
        assertEquals("20.1", activity.temET.getText().toString());
        assertEquals("55.3", activity.humT.getText().toString());
    }

    @Test
    public void idleChallengeIsAnswered() {
        connectUartBoard();
        notifyBoard(txIdle, 0x12, 0xF0);
        // Each challenge byte is XORed with 0xA1 and then 0x5A: 0x12 gives 0xB3 then 0xE9, and
        // 0xF0 gives 0x51 then 0x0B.
        assertWritten(0x12 ^ 0xA1 ^ 0x5A, 0xF0 ^ 0xA1 ^ 0x5A);
    }
}
