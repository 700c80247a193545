package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the ECU (the engine ignition controller), a device that can't be had here; not the
 * real firmware. It serves the Bluetooth socket that the app connects (Robolectric hands the same
 * socket to every caller) on one long-lived thread and answers the byte protocol of the README
 * frame by frame: three maps (the payload of Globals.GetSettingData from byte 5 on), the selected
 * map, the test-run rpm and the reading stream. When the app closes the socket it closes its end,
 * and the next connection gets a new socket, as a device's link does.
 */
public class EcuStandIn implements Runnable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int PAYLOAD = 667;             // マップ１つ分
    private static final int RPMRANGE = 488;            // RPMレンジの位置
    private static final int EXDEVICE = 600;            // 外部コントローラー設定の位置
    private static final int FILENAME = 620;            // ファイルネームの位置
    private static volatile EcuStandIn sCurrent;        // 動作中の装置 (新しい装置で前の装置は止まる)

    private final BluetoothDevice mDevice;
    private final byte[][] mMap = new byte[3][PAYLOAD];
    private int mSelect;
    private int mRpm;
    private boolean mStream;

    private EcuStandIn(BluetoothDevice device) {
        mDevice = device;
        // 空のマップ: 値は全て0 (点火角度は400-値で持つ), 名前は空白32文字
        for (byte[] map : mMap) {
            for (int i = 0; i < 240; i++) {
                map[i * 2] = (byte) 400;
                map[i * 2 + 1] = (byte) (400 >> 8);
            }
            Arrays.fill(map, FILENAME, FILENAME + 32, (byte) ' ');
        }
        sCurrent = this;
        Thread thread = new Thread(this, "ECU");
        thread.setDaemon(true);
        thread.start();
    }

    /** The phone as the app expects it: Bluetooth on, the ECU paired as "ECU", permissions granted, storage mounted. */
    public static EcuStandIn Pair() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("ECU");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new EcuStandIn(device);
    }

    @Override
    public void run() {
        while (sCurrent == this) {
            try {
                BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                if (socket.isConnected()) {
                    Serve(socket);
                } else {
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void Serve(BluetoothSocket socket) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        long next = 0;
        try {
            // 切断前に届いたフレームは処理してから閉じる
            while ((socket.isConnected() || in.available() >= 2) && sCurrent == this) {
                if (in.available() >= 2) {
                    byte[] head = {(byte) in.read(), (byte) in.read()};
                    byte[] frame = Arrays.copyOf(head, Word(head, 0));
                    in.readFully(frame, 2, frame.length - 2);
                    Answer(frame, out);
                } else if (mStream && System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + 100;
                    out.write(Reading());
                    out.flush();
                } else {
                    Thread.sleep(10);
                }
            }
        } finally {
            // 接続が切れたら装置側も閉じる
            out.close();
            if (sCurrent == this) {
                ShadowBluetoothDevice.reset();
            }
        }
    }

    private void Answer(byte[] frame, OutputStream out) throws IOException {
        switch (frame[2]) {
            case 0x31:                  // マップ読み出し
                byte[] reply = new byte[5 + PAYLOAD];
                reply[0] = (byte) reply.length;
                reply[1] = (byte) (reply.length >> 8);
                reply[2] = 0x31;
                reply[3] = frame[3];
                reply[4] = (byte) mSelect;
                System.arraycopy(mMap[frame[3]], 0, reply, 5, PAYLOAD);
                out.write(reply);
                out.flush();
                break;
            case 0x32:                  // マップ書き込み
                System.arraycopy(frame, 5, mMap[frame[3]], 0, PAYLOAD);
                break;
            case 0x33:                  // モニター開始
                mStream = true;
                break;
            case 0x34:                  // モニター停止
                mStream = false;
                break;
            case 0x35:                  // 動作確認
                mRpm = Word(frame, 3);
                break;
            case 0x39:                  // マップ切替 (そのまま返す)
                mSelect = frame[3];
                out.write(frame);
                out.flush();
                break;
            case 0x5A:                  // 全停止
                mRpm = 0;
                mStream = false;
                break;
        }
    }

    // モニターデータ: 回転数, 選択マップでその回転数の行 (最初の負荷列) の点火角度とYPVS, 電圧12.0V
    private byte[] Reading() {
        byte[] map = mMap[mSelect];
        int row = 0;
        for (int j = 0; j < 20; j++) {
            if (Word(map, RPMRANGE + j * 2) <= mRpm) {
                row = j;
            }
        }
        byte[] reading = new byte[19];
        reading[0] = (byte) reading.length;
        reading[2] = 0x33;
        reading[3] = (byte) mRpm;
        reading[4] = (byte) (mRpm >> 8);
        reading[5] = map[row * 24];
        reading[6] = map[row * 24 + 1];
        reading[9] = (byte) 732;
        reading[10] = (byte) (732 >> 8);
        reading[17] = map[EXDEVICE + row];
        return reading;
    }

    private static int Word(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8;
    }
}
