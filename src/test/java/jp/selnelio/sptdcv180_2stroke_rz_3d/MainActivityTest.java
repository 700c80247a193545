package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.UUID;

public class MainActivityTest extends AppTestBase {
    @Test
    public void withoutABluetoothAdapterTheAppClosesWithAToast() {
        // With no adapter, the activity finishes during create and toasts that Bluetooth is not
        // supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.bluetooth_is_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmingTheUnsavedEditDialogClearsTheFlagsAndResumesItsAction() {
        // All four unsaved-edit flags are set, so the file-load button must ask before going on.
        Global.EditInit = Global.EditIntakeMap = Global.EditMap = Global.EditYPVSMap = true;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.button08).performClick();
        assertEquals("未保存のデータが破棄されます.続行しますか？", confirm());

        // Accepting the dialog clears every flag and then starts FileLoadActivity for a result.
        assertFalse(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap);
        assertEquals(FileLoadActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void startupClosesWithAToastWhenBluetoothStaysOffOrAPermissionIsRefused() {
        // A disabled adapter makes startup ask the system to enable Bluetooth; cancelling that
        // request closes the app with a toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity off = Robolectric.setupActivity(MainActivity.class);
        Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());
        assertEquals(off.getString(R.string.bluetooth_is_not_working), ShadowToast.getTextOfLatestToast());

        // With location refused, the app requests it, and a denied answer also closes the app with
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity denied = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(denied.getString(R.string.location_is_not_working), ShadowToast.getTextOfLatestToast());
    }

    // The extra of a permission request that names the permissions asked for.
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @Test
    public void aFirstLaunchAsksForFileAccessThenForLocationWithoutClosing() {
        // Both permissions are missing, so the first request must name storage and leave the
        // activity open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ShadowActivity.IntentForResult files = shadowOf(main).getNextStartedActivityForResult();
        String[] names = files.intent.getStringArrayExtra(PERMISSION_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        assertFalse(main.isFinishing());

        // The system answers the file request, then the screen resumes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        started.pause();
        // The result is dispatched under the requestPermissions key with the names and a granted
        // result, so the activity receives it as a permission answer.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", files.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        started.resume();
        // Once storage is granted, the resumed activity asks for location next and still does not
        // close.
        String[] next = shadowOf(main).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PERMISSION_NAMES);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, next[0]);
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancellingTheDeviceListStopsTheProgressAndReenablesConnect() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Backing out of the device list without a pick undoes the connect attempt: no spinner,
        // connect enabled again and no stored address.
        back(open(main, R.id.button00, BluetoothListActivity.class), main);
        assertFalse(hasProgressBar(main));
        assertTrue(main.findViewById(R.id.button00).isEnabled());
        assertEquals("", Global.DeviceAddress);
    }

    @Test
    public void connectReadsTheThreeMapsAndUncheckingDisconnects() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        assertEquals(EcuStandIn.ADDRESS, Global.DeviceAddress);
        assertTrue(((ToggleButton) main.findViewById(R.id.button00)).isChecked());
        assertEquals("マップ１", ((ToggleButton) main.findViewById(R.id.button10)).getText().toString());
        assertTrue(main.findViewById(R.id.button01).isEnabled());
        assertTrue(main.findViewById(R.id.button10).isEnabled());
        assertFalse(main.findViewById(R.id.button11).isEnabled());
        assertFalse(main.findViewById(R.id.button12).isEnabled());
        // The file-load button is disabled while a link is up.
        assertFalse(main.findViewById(R.id.button08).isEnabled());
        assertFalse(hasProgressBar(main));

        // Unchecking the connect toggle closes the link; the toast is checked only after
        // BluetoothService has become null.
        main.findViewById(R.id.button00).performClick();
        idleUntil(() -> Global.BluetoothService == null);
        assertEquals("切断されました", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button01).isEnabled());
        assertTrue(main.findViewById(R.id.button00).isEnabled());
    }

    @Test
    public void aFailedConnectToastsAndTheNextTapConnects() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric hands out the same socket for a device, so closing this one and arming a
        // connect exception makes the app's own connect fail.
        BluetoothSocket socket = Global.BluetoothAdapter.getRemoteDevice(EcuStandIn.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        shadowOf(socket).setConnectException(new IOException("out of range"));
        pickEcu(main);
        // The connect runs off the main thread, so the test waits for both the failure toast and
        // the cleared service.
        idleUntil(() -> "接続できませんでした.".equals(ShadowToast.getTextOfLatestToast()) && Global.BluetoothService == null);
        assertFalse(((ToggleButton) main.findViewById(R.id.button00)).isChecked());
        assertTrue(main.findViewById(R.id.button00).isEnabled());

        ShadowBluetoothDevice.reset();                  // in range again: the next link gets a new socket
        connect(main);
        // The second attempt gets the fresh socket and completes the link.
        assertTrue(Global.BluetoothConnect);
    }

    @Test
    public void aMapChangeIsCheckedOnlyByTheEcusEcho() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        // RevLimit 9000 is saved to a file and written into the ECU's second map. Resetting it to
        // 0 afterwards means the later 9000 can only come from that map.
        Global.getSettingData().RevLimit = 9000;
        saveSettings("second");
        writeToEcu(main, "second", R.id.button11);
        Global.getSettingData().RevLimit = 0;
        ToggleButton map2 = main.findViewById(R.id.button11);
        assertEquals("second", map2.getText().toString());

        Global.EditMap = true;                          // unsaved edits: the change asks first
        map2.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map2.isChecked());
        assertTrue(map2.isEnabled());
        assertTrue(((ToggleButton) main.findViewById(R.id.button10)).isChecked());
        Global.EditMap = false;

        map2.performClick();
        assertFalse(map2.isChecked());
        assertFalse(map2.isEnabled());
        idleUntil(map2::isChecked);
        assertTrue(map2.isEnabled());
        assertFalse(((ToggleButton) main.findViewById(R.id.button10)).isChecked());
        // After the switch, the working settings hold map 2's values, so RevLimit is 9000 again.
        assertEquals(9000, Global.getSettingData().RevLimit);
    }
}
