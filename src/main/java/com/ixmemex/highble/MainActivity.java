/*
 * Drives a Bluetooth LE control screen: it binds to UartService, turns the service's broadcasts
 * into on-screen readings, and turns switch toggles and edited times into short byte commands.
 * onCreate injects the views and registers the activity as listener for the switches and time
 * fields. If a Bluetooth adapter exists, it then binds the service and registers
 * UARTStatusChangeReceiver. scanTV opens DeviceListActivity, and the address it returns is passed
 * to mService.connect. Incoming frames set the switches while fromBoard is true, so
 * onCheckedChanged does not send them back as commands.
 */
package com.ixmemex.highble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

public class MainActivity extends Activity implements TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Equals REQUEST_SELECT_DEVICE, but permission results and activity results arrive through
     * different callbacks, so the codes never meet.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @InjectView(R.id.io1ET)
    TextView io1ET;
    @InjectView(R.id.io2ET)
    TextView io2ET;
    @InjectView(R.id.adc1ET)
    EditText adc1ET;
    @InjectView(R.id.adc2ET)
    EditText adc2ET;
    @InjectView(R.id.temET)
    EditText temET;
    @InjectView(R.id.humT)
    EditText humT;
    @InjectView(R.id.dataR)
    RelativeLayout dataR;
    @InjectView(R.id.ele1St)
    Switch ele1St;
    @InjectView(R.id.ele2St)
    Switch ele2St;
    @InjectView(R.id.time1on)
    EditText time1on;
    @InjectView(R.id.time1off)
    EditText time1off;
    @InjectView(R.id.time2on)
    EditText time2on;
    @InjectView(R.id.time2off)
    EditText time2off;
    @InjectView(R.id.allSt)
    Switch allSt;
    @InjectView(R.id.switchR)
    RelativeLayout switchR;
    @InjectView(R.id.switchTV)
    TextView switchTV;
    @InjectView(R.id.dataTV)
    TextView dataTV;
    @InjectView(R.id.scanTV)
    TextView scanTV;
    @InjectView(R.id.activity_main)
    LinearLayout activityMain;
    /**
     * Set in onServiceConnected and cleared on service disconnect or destroy; every write to the
     * device goes through it.
     */
    private UartService mService = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Five-byte command buffer shared by onCheckedChanged and onEditorAction, laid out as [0x01,
     * 0x01, channel, state, value]; each sender rewrites all five bytes before sending.
     */
    private byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] iots = new byte[]{0x00, 0x00, 0x00, 0x00};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);
        // The screen starts on the switch tab, matching the initial true value of isSwitch.
        switchTV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        switchTV.setTextColor(Color.WHITE);

        time1on.setOnEditorActionListener(this);
        time1off.setOnEditorActionListener(this);
        time2on.setOnEditorActionListener(this);
        time2off.setOnEditorActionListener(this);
        ele1St.setOnCheckedChangeListener(this);
        ele2St.setOnCheckedChangeListener(this);
        allSt.setOnCheckedChangeListener(this);
        // A null adapter means the device has no Bluetooth: the activity finishes without binding
        // the service, which is why onDestroy checks mBtAdapter before unbinding.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else {
            //Android m版本以上需要动态申请权限。
            if (Build.VERSION.SDK_INT >= 23) {
                System.out.println("版本大于MMMMMMMMMM");
                // The service is bound whether or not this permission is granted, since the
                // request result only prints a message.
                int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {//判断是否有权限
                    requestPermissions(  //请求权限方法
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},//请求的权限
                            PERMISSION_REQUEST_COARSE_LOCATION);//请求权限的返回值
                }
            }
            service_init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the enable prompt appears again each time the user comes back
        // with Bluetooth off; declining finishes the activity in onActivityResult.
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    private void sendData(byte[] datas) {
        mService.writeRXCharacteristic(datas);
    }


    /**
     * Combines two bytes big-endian into 0..65535, masking each byte to undo sign extension:
     * {0x01, (byte)0xF4} gives 0x0100 | 0xF4 = 256 + 244 = 500. Callers swap the frame bytes into
     * {high, low}, so the frames carry the low byte first.
     */
    public int byte2ToUnsignedShort(byte[] bytes) {
        int addr = bytes[0] << 8 & 0xFF00;
        addr |= bytes[1] & 0xFF;
        return addr;
    }

    //打印16进制的byte数组
    public void printHexString(byte[] b) {
        // The mask makes each byte print as two upper-case hex digits; without it (byte)0xFF would
        // print as ffffffff. For example, {0x0A, (byte)0xFF} prints "0A FF ".
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
        System.out.println("");
    }

    //UART service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is the service's LocalBinder; if initialize fails the screen has no way
            // to talk to a device, so it closes.
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered here and unregistered in onDestroy, so it is active only for the activity's
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Each action added here has its own branch in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_IDLE_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    @OnClick({R.id.switchTV, R.id.dataTV})
    public void onViewClicked(View view) {
        // switchTV and dataTV act as two tabs. The tapped one shows its panel, takes the primary
        // colour and sets isSwitch. The other tab's panel is hidden and its label is reset to a
        // transparent background with black text.
        switch (view.getId()) {
            case R.id.switchTV:
                isSwitch = true;
                switchR.setVisibility(View.VISIBLE);
                dataR.setVisibility(View.GONE);
                switchTV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                switchTV.setTextColor(Color.WHITE);
                dataTV.setBackgroundColor(Color.alpha(0));
                dataTV.setTextColor(Color.BLACK);
                break;
            case R.id.dataTV:
                isSwitch = false;
                switchR.setVisibility(View.GONE);
                dataR.setVisibility(View.VISIBLE);
                dataTV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                dataTV.setTextColor(Color.WHITE);
                switchTV.setBackgroundColor(Color.alpha(0));
                switchTV.setTextColor(Color.BLACK);
                // Opening the data tab asks the device for a full readout straight away.
                queryData();
                break;
        }
    }

    private void queryData() {
        // Sends {0x03, 0xFF, 0xFF}; the receiver's 15-byte frame starting 0x04 0xFF 0xFF fills
        // every reading and switch at once.
        mService.writeRXCharacteristic(new byte[]{0x03, (byte) 0xFF, (byte) 0xFF});
    }

    boolean isSwitch = true;
    /**
     * True only while incoming frames set the switches. setChecked fires onCheckedChanged, and
     * this flag makes it ignore those changes instead of writing them back to the device.
     */
    boolean fromBoard = false;
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Each action is tested separately, and view changes are posted with runOnUiThread.
            String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        scanTV.setText("断开");
                    }
                });
            }

            if (action.equals("com.nordicsemi.nrfUART.WRITE_STATUS")) {
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Closing the service and restoring the scanTV label lets the next tap on
                        // scanTV start a fresh device selection.
                        mService.close();
                        scanTV.setText("连接");
                    }
                });
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                mService.enableTXNotification();
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                // Captured as final for the Runnable. Frames are told apart by length and leading
                // bytes; a frame that matches none of the cases is only printed.
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                runOnUiThread(new Runnable() {
                    public void run() {
                        printHexString(txValue);
                        // 5-byte frames come in two kinds. Frames starting 0x02 0x03 carry an ADC
                        // value with its low byte at index 3, for channel 1 when index 2 is 0x01
                        // and channel 2 otherwise. Frames starting 0x02 0x01 carry the two switch
                        // states at indexes 3 and 4.
                        if (txValue.length == 5) {
                            if (txValue[0] == 0x02 && txValue[1] == 0x03) {
                                if (txValue[2] == 0x01) {
                                    adc1ET.setText(byte2ToUnsignedShort(new byte[]{txValue[4], txValue[3]}) + "");
                                } else {
                                    adc2ET.setText(byte2ToUnsignedShort(new byte[]{txValue[4], txValue[3]}) + "");
                                }
                            }
                            if (txValue[0] == 0x02 && txValue[1] == 0x01) {
                                fromBoard = true;
                                ele1St.setChecked(txValue[3] == 0x01);
                                ele2St.setChecked(txValue[4] == 0x01);
                                // allSt follows only when both switches agree; with mixed states
                                // it keeps its previous value.
                                if (ele2St.isChecked() && ele1St.isChecked()) {
                                    allSt.setChecked(true);
                                } else if (!ele2St.isChecked() && !ele1St.isChecked()) {
                                    allSt.setChecked(false);
                                }
                                fromBoard = false;
                            }
                        }
                        // Shown as the integer byte, a dot, then the fraction byte; for example,
                        // bytes 25 and 6 show "25.6".
                        if (txValue.length == 7 && txValue[0] == 0x02 && txValue[1] == 0x04 && txValue[2] == 0x01) {
                            temET.setText((txValue[3] & 0xFF) + "." + (txValue[4] & 0xFF));
                            humT.setText((txValue[5] & 0xFF) + "." + (txValue[6] & 0xFF));
                        }
                        // 4-byte frames carry one IO value, with index 2 choosing the field.
                        if (txValue.length == 4 && txValue[0] == 0x02 && txValue[1] == 0x02) {
                            if (txValue[2] == 0x01) {
                                io1ET.setText((txValue[3] & 0xFF) + "");
                            }
                            if (txValue[2] == 0x02) {
                                io2ET.setText((txValue[3] & 0xFF) + "");
                            }
                        }
                        // The 0xFF bytes are masked before comparing, because a signed byte 0xFF
                        // is -1 and would never equal the int 0xFF. Layout: switch states at 3–4,
                        // IO at 5–6, ADCs at 7–10 with the low byte first, temperature at 11–12
                        // and humidity at 13–14.
                        if (txValue.length == 15 && txValue[0] == 0x04 && (txValue[1] & 0xFF) == 0xFF && (txValue[2] & 0xFF) == 0xFF) {
                            fromBoard = true;
                            ele1St.setChecked(txValue[3] == 0x01);
                            ele2St.setChecked(txValue[4] == 0x01);
                            if (ele2St.isChecked() && ele1St.isChecked()) {
                                allSt.setChecked(true);
                            } else if (!ele2St.isChecked() && !ele1St.isChecked()) {
                                allSt.setChecked(false);
                            }
                            fromBoard = false;
                            io1ET.setText((txValue[5] & 0xFF) + "");
                            io2ET.setText((txValue[6] & 0xFF) + "");
                            adc1ET.setText(byte2ToUnsignedShort(new byte[]{txValue[8], txValue[7]}) + "");
                            adc2ET.setText(byte2ToUnsignedShort(new byte[]{txValue[10], txValue[9]}) + "");
                            temET.setText((txValue[11] & 0xFF) + "." + (txValue[12] & 0xFF));
                            humT.setText((txValue[13] & 0xFF) + "." + (txValue[14] & 0xFF));
                        }
                    }
                });
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_IDLE_AVAILABLE")) {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                byte[] idles = new byte[2];
                // Each of the first two received bytes is XORed with both constants and written
                // back on the idle characteristic, so txValue must hold at least two bytes.
                idles[0] = (byte) ((txValue[0] & 0xFF) ^ 0xA1 ^ 0x5A);
                idles[1] = (byte) ((txValue[1] & 0xFF) ^ 0xA1 ^ 0x5A);
                mService.writeRXIdleCharacteristic(idles);
            }
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                // A device without the UART service is disconnected right away.
                mService.disconnect();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any unregistration error is swallowed so that teardown still reaches the service
        // unbinding.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
        }
        // The service was bound only when an adapter existed, so unbinding is skipped otherwise.
        if (mBtAdapter != null) {
            unbindService(mServiceConnection);
            if (mService != null) {
                mService.stopSelf();
            }
        }
        mService = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The device list returns the chosen address as a string under
                    // BluetoothDevice.EXTRA_DEVICE.
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    mService.connect(deviceAddress);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    // The screen cannot work with Bluetooth off, so it closes.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Set by the receiver while it mirrors device state; without this check, every incoming
        // switch frame would be sent straight back as a command.
        if (fromBoard) {
            return;
        }
        // Each switch sends [0x01, 0x01, channel, 1 or 0, 0x00], with channel 0x01 for ele1St,
        // 0x02 for ele2St and 0xFF for allSt. For example, turning ele2St on sends 01 01 02 01 00.
        if (compoundButton == ele1St) {
            bytes[0] = 0x01;
            bytes[1] = 0x01;
            bytes[2] = 0x01;
            bytes[3] = (byte) (isChecked ? 1 : 0);
            bytes[4] = 0x00;
            sendData(bytes);
            return;
        }
        if (compoundButton == ele2St) {
            bytes[0] = 0x01;
            bytes[1] = 0x01;
            bytes[2] = 0x02;
            bytes[4] = 0x00;
            bytes[3] = (byte) (isChecked ? 1 : 0);
            sendData(bytes);
            return;
        }
        if (compoundButton == allSt) {
            bytes[0] = 0x01;
            bytes[1] = 0x01;
            bytes[2] = (byte) 0xFF;
            bytes[3] = (byte) (isChecked ? 1 : 0);
            bytes[4] = 0x00;
            sendData(bytes);
            return;
        }
    }

    @OnClick(R.id.scanTV)
    public void onViewClicked() {
        // The label that the receiver sets decides the action: the connect label opens the device
        // list, and any other label disconnects.
        if (scanTV.getText().toString().equals("连接")) {
            Intent newIntent = new Intent(MainActivity.this, DeviceListActivity.class);
            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
        } else {
            mService.disconnect();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Cleared first so that an empty time field sends 0 as the value.
        bytes[4] = 0x00;
        switch (textView.getId()) {
            // Frames are [0x01, 0x01, channel, 1 for on or 0 for off, time]. The parsed number is
            // cast to a byte, so only its low 8 bits are sent; for example, 300 goes out as 44.
            case R.id.time1on:
                bytes[0] = 0x01;
                bytes[1] = 0x01;
                bytes[2] = 0x01;
                bytes[3] = 0x01;
                if (time1on.getText().toString().length() >= 1) {
                    bytes[4] = (byte) Integer.parseInt(time1on.getText().toString());
                }
                sendData(bytes);
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            case R.id.time1off:
                bytes[0] = 0x01;
                bytes[1] = 0x01;
                bytes[2] = 0x01;
                bytes[3] = 0x00;
                if (time1off.getText().toString().length() >= 1) {
                    bytes[4] = (byte) Integer.parseInt(time1off.getText().toString());
                }
                sendData(bytes);
                return false;
            case R.id.time2on:
                bytes[0] = 0x01;
                bytes[1] = 0x01;
                bytes[2] = 0x02;
                bytes[3] = 0x01;
                if (time2on.getText().toString().length() >= 1) {
                    bytes[4] = (byte) Integer.parseInt(time2on.getText().toString());
                }
                sendData(bytes);
                return false;
            case R.id.time2off:
                bytes[0] = 0x01;
                bytes[1] = 0x01;
                bytes[2] = 0x02;
                bytes[3] = 0x00;
                if (time2off.getText().toString().length() >= 1) {
                    bytes[4] = (byte) Integer.parseInt(time2off.getText().toString());
                }
                sendData(bytes);
                return false;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // A grant is only logged; a refusal changes nothing here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//如果有权限
                    System.out.println("权限申请成功");
                }
            }
            break;
            default:
                break;
        }
    }
}
