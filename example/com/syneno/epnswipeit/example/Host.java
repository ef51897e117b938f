package com.syneno.epnswipeit.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.syneno.epnswipeit.RNEpnswipeitModule;
import com.syneno.epnswipeit.RNEpnswipeitPackage;

import gateway.Gateway;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The React Native host's part, on Robolectric's phone: a React context whose event emitter prints
 * each event, a current activity whose user grants the location request, the phone's paired
 * readers, the Bluetooth permissions of an installed app, and the gateway's stand-in. It prints
 * what JS would see and keeps it in order.
 */
public class Host {
    public static final String ACCOUNT = "080880";
    public static final String KEY = "standin-key";
    public static final String READER_NAME = "Card Reader 1";
    public static final String READER_ADDRESS = "00:11:22:33:44:55";

    public final List<String> seen = new ArrayList<String>();
    public final RNEpnswipeitModule module;

    /** The activity of the React app; its user grants whatever it is asked. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            shadowOf(getApplication()).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            listener.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    public Host() throws IOException {
        Gateway.start(ACCOUNT, KEY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(READER_ADDRESS);
        shadowOf(reader).setName(READER_NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(reader)));

        ReactApplicationContext context = new ReactApplicationContext(app) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> show("event " + name + ": " + data);
                return (T) emitter;
            }
        };
        context.onHostResume(Robolectric.buildActivity(HostActivity.class).setup().get());
        module = (RNEpnswipeitModule) new RNEpnswipeitPackage().createNativeModules(context).get(0);
    }

    public void show(String line) {
        System.out.println(line);
        seen.add(line);
    }

    /** A JS callback that shows its answer under this name. */
    public Callback callback(String name) {
        return args -> show(name + ": " + args[0]);
    }

    /** Runs the main looper until something more comes, with a bound, and gives the newest. */
    public String await() throws InterruptedException {
        int before = seen.size();
        for (int i = 0; i < 1000 && seen.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (seen.size() == before)
                Thread.sleep(20);
        }
        return seen.size() > before ? seen.get(seen.size() - 1) : "nothing came";
    }
}
