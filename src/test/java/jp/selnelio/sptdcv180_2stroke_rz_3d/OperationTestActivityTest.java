package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OperationTestActivityTest extends AppTestBase {
    @Test
    public void aTestRunShowsOnTheMonitorUntilStopAll() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        SettingData map = Global.getSettingData();
        for (int j = 0; j < 20; j++) {
            map.RpmRange[j] = j * 1000;
            map.IgnAngl[j][0] = 100 + j;
            map.ExDevice[j] = (short) (j * 10);
        }
        saveSettings("test");
        writeToEcu(main, "test", R.id.button10);

        OperationTestActivity test = open(main, R.id.button02, OperationTestActivity.class);
        EditText rpm = test.findViewById(R.id.edit00);
        // The letter O in "15OO" makes the input not an integer, so a toast rejects it and nothing
        // is sent.
        rpm.setText("15OO");
        test.findViewById(R.id.button00).performClick();
        assertEquals("回転数は0～65535の整数で入力してください", ShadowToast.getTextOfLatestToast());
        rpm.setText("1500");
        test.findViewById(R.id.button00).performClick();
        back(test, main);

        MonitorActivity monitor = open(main, R.id.button01, MonitorActivity.class);
        // 1500 rpm falls in row 1 (1000 up to 1999), whose angle 101 shows as 10.1 and whose YPVS
        // value 10 shows as 10%.
        idleUntil(() -> text(monitor, R.id.textView_rpm).equals("1500rpm "));
        assertEquals("10.1 ", text(monitor, R.id.textView_ignition));   // the 1000 rpm row
        assertEquals("10% ", text(monitor, R.id.textView_ypvs));
        back(monitor, main);

        // Stop-all ends the test run, so a new monitor reads 0 rpm.
        main.findViewById(R.id.button99).performClick();
        MonitorActivity again = open(main, R.id.button01, MonitorActivity.class);
        idleUntil(() -> text(again, R.id.textView_volts).equals("12.0V "));
        assertEquals("0rpm ", text(again, R.id.textView_rpm));
    }
}
