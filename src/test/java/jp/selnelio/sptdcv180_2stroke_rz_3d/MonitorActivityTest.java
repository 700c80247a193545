package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class MonitorActivityTest extends AppTestBase {
    // The one log file, after the log toggle was turned off.
    private static List<String> log() throws Exception {
        File[] logs = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").listFiles();
        assertEquals(1, logs.length);
        // The name is LOG, then 12 digits, then .csv; the digits themselves are not checked.
        assertTrue(logs[0].getName().matches("LOG\\d{12}\\.csv"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals("RPM,VC%,BTDC,VOLTS,VC,VCMAX,VCMIN,YPVS", lines.remove(0));
        return lines;
    }

    // The media scanner answers on a thread of its own, as on a phone.
    @Implements(MediaScannerConnection.class)
    public static class ScannerThread {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // The completion callback runs off the main thread, so the test must wait for the scan
            // toast rather than expect it at once.
            new Thread(() -> callback.onScanCompleted(paths[0], null)).start();
        }
    }

    @Test
    @Config(shadows = ScannerThread.class)
    public void theMonitorShowsTheEcusReadingsAndLogsEachOne() throws Exception {
        MainActivity main = connect(Robolectric.setupActivity(MainActivity.class));
        MonitorActivity monitor = open(main, R.id.button01, MonitorActivity.class);
        idleUntil(() -> text(monitor, R.id.textView_volts).equals("12.0V "));
        assertEquals("0rpm ", text(monitor, R.id.textView_rpm));

        monitor.findViewById(R.id.button00).performClick();
        // 300 ms at one frame per 100 ms lets at least two frames reach the log before the toggle
        // is turned off.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.findViewById(R.id.button00).performClick();

        List<String> rows = log();
        assertTrue(rows.size() >= 2);
        for (String row : rows) {
            assertEquals("0,0,0.0,12.0,0,0,0,0", row);
        }
        // The scan completes after logging stops and is reported by a toast.
        idleUntil(() -> "スキャン完了".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static byte[] reading(int rpm) {
        return new byte[] {19, 0, 0x33, (byte) rpm, (byte) (rpm >> 8), (byte) 400, 400 >> 8, 0, 0, (byte) 732, 732 >> 8,
                0, 0, 0, 0, 0, 0, 0, 0};
    }

    private static void receive(Handler handler, byte[] buf, int from, int to) {
        byte[] chunk = Arrays.copyOfRange(buf, from, to);
        // Posts the bytes as message 2 with the length in arg1, the shape the activity's handler
        // takes for received data.
        handler.obtainMessage(2, chunk.length, -1, chunk).sendToTarget();
    }

    @Test
    public void aSplitFrameAndTwoFramesInOneMessageAreEachHandledOnce() throws Exception {
        MonitorActivity monitor = Robolectric.setupActivity(MonitorActivity.class);
        Handler handler = ReflectionHelpers.getField(monitor, "mHandler");
        monitor.findViewById(R.id.button00).performClick();
        // Three frames back to back: bytes 0 to 7 are half a frame, 7 to 19 finish it, and 19 to
        // 57 hold two whole frames in one message.
        byte[] frames = new byte[57];
        System.arraycopy(reading(1000), 0, frames, 0, 19);
        System.arraycopy(reading(2000), 0, frames, 19, 19);
        System.arraycopy(reading(3000), 0, frames, 38, 19);

        receive(handler, frames, 0, 7);
        receive(handler, frames, 7, 19);
        receive(handler, frames, 19, 57);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.findViewById(R.id.button00).performClick();

        // Each frame is logged exactly once and in order, and the last one is on screen.
        assertEquals(List.of("1000,0,0.0,12.0,0,0,0,0", "2000,0,0.0,12.0,0,0,0,0", "3000,0,0.0,12.0,0,0,0,0"), log());
        assertEquals("3000rpm ", text(monitor, R.id.textView_rpm));
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesTheToggleOffWithAToast() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").createNewFile();  // a file where the folder goes
        MonitorActivity monitor = Robolectric.setupActivity(MonitorActivity.class);
        ToggleButton log = monitor.findViewById(R.id.button00);
        // When the log file can't be created, the toggle turns itself back off and shows a toast.
        log.performClick();
        assertFalse(log.isChecked());
        assertEquals("ログファイルを作成できません.", ShadowToast.getTextOfLatestToast());
    }
}
