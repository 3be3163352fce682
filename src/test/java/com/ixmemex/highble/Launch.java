/*
 * Brings the app to the state a user sees after launch, for use by the other tests, and prints
 * that screen when its main test runs. start must be given a service set up by Robolectric. bind
 * maps UartService's component to that service's own binder, so MainActivity's bindService reaches
 * the very instance the test holds.
 */
package com.ixmemex.highble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the Android that runs the app, and its Bluetooth shadows are the
 * phone's radio. `mvn -q test -Dtest=Launch` starts MainActivity as Android does and prints
 * the main screen; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The host's part: the radio on, UartService bound as Android binds it, MainActivity created, started and resumed. */
    static ActivityController<MainActivity> start(UartService service) {
        // With the radio off, MainActivity would request ACTION_REQUEST_ENABLE instead, as
        // bluetoothOffAsksToEnableItAndFinishesWhenRefused shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The binding is registered before setup, because the activity binds while it is created.
        bind(service);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup left queued on the main looper before callers inspect the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void bind(UartService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
    }

    @Test
    public void main() {
        MainActivity activity = start(Robolectric.setupService(UartService.class)).get();
        System.out.println("connect button: " + activity.scanTV.getText());
        System.out.println("tabs: " + tab(activity.switchTV) + " " + tab(activity.dataTV));
        System.out.println("switch panel: " + shown(activity.switchR) + " (" + activity.ele1St.getText() + ", " + activity.ele2St.getText() + ", " + activity.allSt.getText() + ", 4 timers)");
        System.out.println("data panel: " + shown(activity.dataR));
    }

    private static String tab(TextView tab) {
        // The selected tab is the one drawn in white, printed in brackets.
        return tab.getCurrentTextColor() == Color.WHITE ? "[" + tab.getText() + "]" : tab.getText().toString();
    }

    private static String shown(View panel) {
        return panel.getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
