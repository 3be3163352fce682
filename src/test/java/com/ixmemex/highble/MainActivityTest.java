/*
 * Checks MainActivity's life cycle against the Bluetooth states Robolectric can play: a normal
 * start, no adapter, the radio off, closing, and a service lost before closing. No board is
 * connected in any of these tests, so they cover paths where UartService holds no GATT handle.
 */
package com.ixmemex.highble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSwitchPanelAsksLocationAndBindsUartService() {
        MainActivity activity = Launch.start(Robolectric.setupService(UartService.class)).get();
        assertEquals(View.VISIBLE, activity.switchR.getVisibility());
        assertEquals(View.GONE, activity.dataR.getVisibility());
        // Coarse location is the only permission requested at start.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void switchBeforeAnyBoardIsConnectedWritesNothingAndDoesNotThrow() {
        MainActivity activity = Launch.start(Robolectric.setupService(UartService.class)).get();
        // With no GATT handle the service's writes return early, so a switch flip and a timer
        // entry must change nothing but the UI.
        activity.ele1St.setChecked(true);
        activity.time1on.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(activity.ele1St.isChecked());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndFinishesWithoutCrashing() {
        // getDefaultAdapter now yields no adapter, so only create is run. The activity toasts and
        // finishes there, and destroy must still succeed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFinishesWhenRefused() {
        // Only the binding is set up, not the radio, so setup leaves the enable request as the
        // next started activity.
        Launch.bind(Robolectric.setupService(UartService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent enable = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadow.receiveResult(enable, Activity.RESULT_OK, null);
        // The toast texts end with a space and must match exactly.
        assertEquals("Bluetooth has turned on ", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Refusal finishes the activity even after an earlier acceptance.
        shadow.receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Problem in BT Turning ON ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeUnregistersUnbindsAndStopsTheService() {
        UartService service = Robolectric.setupService(UartService.class);
        ActivityController<MainActivity> controller = Launch.start(service);
        // Destroying is what unbinds the one connection and makes the service call stopSelf.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After destroy the receiver is gone, so a connection broadcast leaves the label at 连接.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"));
        ShadowLooper.idleMainLooper();
        assertEquals("连接", controller.get().scanTV.getText().toString());
    }

    @Test
    public void closeAfterTheServiceWasLostDoesNotCrash() {
        ActivityController<MainActivity> controller = Launch.start(Robolectric.setupService(UartService.class));
        // Plays the system dropping the service. Destroy afterwards has no live service but must
        // still complete.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
