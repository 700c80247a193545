/*
 * Runs one Bluetooth SPP connection to a single device and reports to a Handler. connect() starts
 * a thread that opens an RFCOMM socket and then loops reading. Results come back as what=1 state
 * messages and what=2 data messages, and every run ends with state 6, whether the connect fails or
 * the read loop ends. write() sends on the caller's thread through the same socket. disconnect()
 * closes the socket, which ends the blocked read. mHandler and mSocket are volatile because the
 * worker thread and the caller's thread both use them.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

//****************************************************************/
// Bluetooth SPP 通信サービス
//   ハンドラーへの通知
//     what=1 状態変化  arg1 3:接続完了 2:接続失敗 4:切断 6:サービス終了 (6は必ず最後)
//     what=2 受信      arg1 受信バイト数  obj 受信データ
//*****************************************************************/
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    /**
     * Replaced by setHandler. Each message goes to whichever handler is set at the moment it is
     * sent.
     */
    private volatile Handler mHandler;
    private volatile BluetoothSocket mSocket;

    public BluetoothService(Context context, Handler handler, BluetoothDevice device) {
        mHandler = handler;
        mDevice = device;
    }

    //**** 通知先の切り替え
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    //**** 接続開始 (接続と受信は別スレッド)
    public void connect() {
        new Thread(this::ConnectAndRead).start();
    }

    //**** 切断 (受信スレッドが終わると 4, 6 を通知)
    public void disconnect() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //**** 送信
    public void write(byte[] buf) {
        if (mSocket == null) {
            return;
        }
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(buf);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void ConnectAndRead() {
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
        } catch (IOException e) {
            // On a failed connect only 2 and then 6 are posted; 3 and 4 are never sent.
            State(2);
            State(6);
            return;
        }
        State(3);
        try {
            InputStream in = mSocket.getInputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                // Only the len bytes just read are copied out, because buf is reused by the next
                // read. For example, a 37-byte read posts a 37-byte array with arg1=37.
                mHandler.obtainMessage(2, len, -1, Arrays.copyOf(buf, len)).sendToTarget();
            }
        } catch (IOException e) {
            // 切断
        }
        // Closing here also covers the case where the remote side ended the stream. After that, 4
        // and then 6 are posted.
        disconnect();
        State(4);
        State(6);
    }

    private void State(int state) {
        // arg2 carries nothing and is set to -1.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }
}
