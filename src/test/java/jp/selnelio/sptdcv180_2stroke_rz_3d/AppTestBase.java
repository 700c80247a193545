package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// The phone with the ECU stand-in paired, and the steps a user takes between screens.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Globals Global;

    @Before
    public void pairEcu() {
        EcuStandIn.Pair();
        Global = (Globals) RuntimeEnvironment.getApplication();
    }

    // Runs the main looper until the condition holds (the Bluetooth threads post to it).
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Taps a button and opens the screen that it starts for a result.
    protected static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Closes a screen and hands its result back to the screen that opened it.
    protected static void back(Activity screen, Activity to) {
        screen.finish();
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the connect toggle, picks the ECU in the device list the first time, and waits for the three maps.
    protected MainActivity connect(MainActivity main) throws InterruptedException {
        if (Global.DeviceAddress.equals("")) {
            pickEcu(main);
        } else {
            main.findViewById(R.id.button00).performClick();
        }
        idleUntil(() -> Global.SettingDataReceive);
        return main;
    }

    // Taps the connect toggle and picks the ECU, the only paired device, in the device list.
    protected static void pickEcu(MainActivity main) {
        BluetoothListActivity list = open(main, R.id.button00, BluetoothListActivity.class);
        assertTrue(hasProgressBar(main));
        ((ListView) list.findViewById(R.id.list_file)).performItemClick(null, 0, 0);
        back(list, main);
    }

    protected static boolean hasProgressBar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).size() > 0;
    }

    // The views of one kind under a view, in layout order.
    protected static <T extends View> List<T> find(View view, Class<T> kind, List<T> found) {
        if (kind.isInstance(view)) {
            found.add(kind.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), kind, found);
            }
        }
        return found;
    }

    protected static List<EditText> edits(Activity screen) {
        return find(screen.findViewById(R.id.table00), EditText.class, new ArrayList<>());
    }

    // Answers the latest CheckDialog with はい and returns its message.
    protected static String confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    // Saves the working settings as SP_TDC/<name>.csv and returns its path.
    protected String saveSettings(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "SP_TDC/" + name + ".csv");
        file.getParentFile().mkdirs();
        Global.SettingFileSave(file.getPath());
        return file.getPath();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Writes a saved settings file into one of the ECU's maps through the ECU-write screen.
    protected void writeToEcu(MainActivity main, String name, int slot) {
        EcuWriteActivity write = open(main, R.id.button03, EcuWriteActivity.class);
        ((EditText) write.findViewById(R.id.edit00)).setText(name);
        write.findViewById(slot).performClick();
        write.findViewById(R.id.button01).performClick();
        assertTrue(write.isFinishing());
        back(write, main);
    }
}
