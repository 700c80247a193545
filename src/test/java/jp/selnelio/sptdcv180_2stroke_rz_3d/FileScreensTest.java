/*
 * Exercises saving and loading settings files through the screens. The save helper opens the save
 * screen from main, confirms the dialog and checks its wording. The first test saves twice to see
 * both the new-file and the overwrite questions, then loads the file back through the file list.
 * The second test checks that a missing file or a file cut short shows a toast, keeps the screen
 * open and changes nothing.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class FileScreensTest extends AppTestBase {
    /**
     * question is the dialog text expected for this name; confirm() answers yes and returns that
     * text.
     */
    private void save(MainActivity main, String name, String question) {
        FileSaveActivity save = open(main, R.id.button09, FileSaveActivity.class);
        ((EditText) save.findViewById(R.id.edit00)).setText(name);
        save.findViewById(R.id.button01).performClick();
        assertEquals(question, confirm());
        assertTrue(save.isFinishing());
        back(save, main);
    }

    @Test
    public void settingsSavedToAFileLoadBackByTheNamePickedInTheList() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Global.getSettingData().RpmRange[19] = 12000;
        Global.EditMap = true;
        save(main, "run1", "run1に保存しますか？");
        // A completed save clears the map-edited flag.
        assertFalse(Global.EditMap);
        save(main, "run1", "run1は既に存在します.上書きしますか？");
        // Cleared so that only the load below can restore 12000.
        Global.getSettingData().RpmRange[19] = 0;

        FileLoadActivity load = open(main, R.id.button08, FileLoadActivity.class);
        FileListActivity list = open(load, R.id.button00, FileListActivity.class);
        ((ListView) list.findViewById(R.id.list_file)).performItemClick(null, 0, 0);
        back(list, load);
        assertEquals("run1", ((EditText) load.findViewById(R.id.edit00)).getText().toString());
        load.findViewById(R.id.button01).performClick();

        assertTrue(load.isFinishing());
        assertEquals(12000, Global.getSettingData().RpmRange[19]);
    }

    @Test
    public void loadingAMissingOrCutShortFileToastsAndLoadsNothing() throws Exception {
        FileLoadActivity load = Robolectric.setupActivity(FileLoadActivity.class);
        ((EditText) load.findViewById(R.id.edit00)).setText("none");
        load.findViewById(R.id.button01).performClick();
        assertEquals("ファイルがありません.", ShadowToast.getTextOfLatestToast());
        assertFalse(load.isFinishing());

        // A normal save first creates the folder and file. Its contents are then replaced by six
        // lines, so the file ends partway through.
        Files.write(Paths.get(saveSettings("cut")), List.of("25", "40", "9000", "2", "1", "0,500,1000"));
        ((EditText) load.findViewById(R.id.edit00)).setText("cut");
        load.findViewById(R.id.button01).performClick();
        assertEquals("ファイルを読込できません.", ShadowToast.getTextOfLatestToast());
        assertFalse(load.isFinishing());
        // RevLimit staying 0 shows that the failed load left the working settings untouched.
        assertEquals(0, Global.getSettingData().RevLimit);
    }
}
