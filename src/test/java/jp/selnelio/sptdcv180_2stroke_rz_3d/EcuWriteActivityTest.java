/*
 * Drives the ECU-write screen against the paired ECU. One test saves changed settings to a file,
 * writes it into map 3, reconnects with the app's state reset, and checks that the ECU reports the
 * file back. The other checks that a missing file shows a toast and keeps the screen open.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class EcuWriteActivityTest extends AppTestBase {
    @Test
    public void aFileWrittenIntoMap3IsKeptByTheEcu() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        // Marks the saved file with a value that can be looked for after the reconnect.
        Global.getSettingData().RpmRange[5] = 6000;
        saveSettings("race");
        writeToEcu(main, "race", R.id.button12);
        ToggleButton map3 = main.findViewById(R.id.button12);
        assertEquals("race", map3.getText().toString());

        // Tapping the connect toggle while connected disconnects. Waiting for BluetoothService to
        // become null makes sure the old session has ended before the reset.
        main.findViewById(R.id.button00).performClick();
        idleUntil(() -> Global.BluetoothService == null);
        Global.onCreate();                              // forget everything the app held
        // The map labels are overwritten, so only names received on reconnect can pass the checks
        // below.
        Arrays.fill(Global.MapName, "old");
        connect(main);
        // Map 1 was never written, so it shows its default label, while map 3 shows the name
        // stored with the file.
        assertEquals("マップ１", ((ToggleButton) main.findViewById(R.id.button10)).getText().toString());
        assertEquals("race", map3.getText().toString());
        assertTrue(map3.isEnabled());
        assertEquals(6000, Global.getMapData()[2].RpmRange[5]);
        // The date stamped by the write screen is 10 characters long and survives the round trip.
        assertEquals(10, new String(Global.getMapData()[2].Date).length());
    }

    @Test
    public void aMissingFileToastsAndStays() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        EcuWriteActivity write = open(main, R.id.button03, EcuWriteActivity.class);
        ((EditText) write.findViewById(R.id.edit00)).setText("none");
        write.findViewById(R.id.button01).performClick();
        assertEquals("ファイルがありません.", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
    }
}
