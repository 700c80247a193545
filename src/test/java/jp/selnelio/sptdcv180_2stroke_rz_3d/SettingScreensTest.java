/*
 * Opens each settings screen from MainActivity, types values into its fields by index and taps the
 * set button. It then checks that the values land in the shared working settings, that the
 * screen's edit flag is set and that the main button gains a mark. main is created on first use
 * and kept for the whole test, so every screen returns to the same activity.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SettingScreensTest extends AppTestBase {
    private MainActivity main;

    // Opens a settings screen from its button, types into the fields by their index, and taps 設定.
    private <T extends SettingEditActivity> T edit(int button, Class<T> screen, Object... indexAndText) {
        if (main == null) {
            main = Robolectric.setupActivity(MainActivity.class);
        }
        T activity = open(main, button, screen);
        List<EditText> fields = edits(activity);
        // The arguments come in pairs: a field index, then the text to type.
        for (int i = 0; i < indexAndText.length; i += 2) {
            fields.get((Integer) indexAndText[i]).setText((String) indexAndText[i + 1]);
        }
        activity.findViewById(R.id.button00).performClick();
        return activity;
    }

    private void returnAndCheckMark(SettingEditActivity screen, int button) {
        assertTrue(screen.isFinishing());
        back(screen, main);
        // Index 2 of the compound drawables is the right-hand one; a non-null drawable there is
        // the edited mark.
        assertNotNull(((Button) main.findViewById(button)).getCompoundDrawables()[2]);
    }

    @Test
    public void initialSettingsStoreTheirFieldsAndMarkTheButton() {
        InitActivity init = edit(R.id.button04, InitActivity.class, 0, "1200", 2, "9500", 4, "2");
        SettingData data = Global.getSettingData();
        assertEquals(1200, data.IGcoilOnTime);
        assertEquals(9500, data.RevLimit);
        assertEquals(2, data.TachoPuls);
        assertTrue(Global.EditInit);
        returnAndCheckMark(init, R.id.button04);
    }

    @Test
    public void intakeMapStoresAtmosphereAndPressures() {
        // Field 0 is the atmospheric pressure and fields 1 to 23 are the intake pressures, so
        // field 23 is IntakePressure[22].
        IntakeMapActivity intake = edit(R.id.button05, IntakeMapActivity.class, 0, "1013", 23, "-40");
        assertEquals(1013, Global.getSettingData().AtmPressure);
        assertEquals(-40, Global.getSettingData().IntakePressure[22]);
        assertTrue(Global.EditIntakeMap);
        returnAndCheckMark(intake, R.id.button05);
    }

    @Test
    public void ignitionMapStoresBothAxesAndTheTable() {
        // row 0 holds the 12 load factors; then each row: its rpm, then 12 angles
        IgMapActivity map = edit(R.id.button06, IgMapActivity.class, 11, "-20", 12 + 13 * 2, "3000", 12 + 13 * 2 + 1 + 5, "155");
        SettingData data = Global.getSettingData();
        assertEquals(-20, data.LoadFactor[11]);
        assertEquals(3000, data.RpmRange[2]);
        assertEquals(155, data.IgnAngl[2][5]);
        assertTrue(Global.EditMap);
        returnAndCheckMark(map, R.id.button06);
    }

    @Test
    public void ypvsMapStoresOneValuePerRpmRow() {
        // The YPVS row labels come from RpmRange, so row 3 must read 4500rpm.
        Global.getSettingData().RpmRange[3] = 4500;
        YPVSMapActivity ypvs = edit(R.id.button07, YPVSMapActivity.class, 3, "60");
        assertEquals("4500rpm", ((TextView) ((ViewGroup) edits(ypvs).get(3).getParent()).getChildAt(0)).getText().toString());
        assertEquals(60, Global.getSettingData().ExDevice[3]);
        assertTrue(Global.EditYPVSMap);
        returnAndCheckMark(ypvs, R.id.button07);
    }

    @Test
    public void anUnchangedOkSetsNoFlagAndANonNumberStoresNothing() {
        // With nothing typed, the set button closes the screen but sets no flag and adds no mark.
        InitActivity same = edit(R.id.button04, InitActivity.class);
        assertTrue(same.isFinishing());
        assertFalse(Global.EditInit);
        back(same, main);
        assertNull(((Button) main.findViewById(R.id.button04)).getCompoundDrawables()[2]);

        // Typing 1.5 into field 1 rejects the whole form: the screen stays open with a toast, and
        // even field 0's 1500 is not stored.
        InitActivity wrong = edit(R.id.button04, InitActivity.class, 0, "1500", 1, "1.5");
        assertFalse(wrong.isFinishing());
        assertEquals("「1.5」は整数ではありません", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Global.getSettingData().IGcoilOnTime);
        assertFalse(Global.EditInit);
    }

    @Test
    public void anEditedValueSavedToAFileLoadsBack() {
        // Field 13 is the first angle of the first rpm row, IgnAngl[0][0].
        back(edit(R.id.button06, IgMapActivity.class, 12 + 1, "210"), main);
        String path = saveSettings("edited");
        // Clearing the working settings first means that 210 can only come from the file.
        Global.getSettingData().Copy(new SettingData());
        Global.SettingFileLoad(path);
        assertEquals(210, Global.getSettingData().IgnAngl[0][0]);
    }
}
