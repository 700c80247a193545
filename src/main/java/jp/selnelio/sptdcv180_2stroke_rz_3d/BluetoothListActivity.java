/*
 * Lists Bluetooth devices for the user to pick. Bonded devices are added first in onCreate, and
 * devices found by discovery arrive later through the ACTION_FOUND receiver. Both paths go through
 * AddDevice, which keeps mDevices and the adapter's rows in the same order, so a tapped position
 * indexes straight into mDevices. Picking a device returns its address under "DEVICE_ADDRESS" with
 * RESULT_OK, and any other exit leaves RESULT_CANCELED. onDestroy stops discovery and unregisters
 * the receiver that onCreate registered.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

//****************************************************************/
// Bluetoothの検索結果画面 (ペアリング済みと検索で見つかったデバイス)
//*****************************************************************/
public class BluetoothListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mList00;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept parallel to mAdapter: entry i is the device shown in row i.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;

    // 検索で見つかったデバイスを追加
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast receiver registered this way runs on the main thread, so it can add to
            // mAdapter directly.
            AddDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelist);
        // 戻るキーで閉じたときはキャンセル
        setResult(Activity.RESULT_CANCELED);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mList00 = findViewById(R.id.list_file);
        mList00.setAdapter(mAdapter);
        mList00.setOnItemClickListener(this);

        mBluetoothAdapter = ((Globals) getApplication()).BluetoothAdapter;
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            AddDevice(device);
        }
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
        // missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void AddDevice(BluetoothDevice device) {
        // A discovered device that is already bonded, or that is reported twice, is skipped.
        // BluetoothDevice equality compares addresses.
        if (mDevices.contains(device)) {
            return;
        }
        mDevices.add(device);
        // Each row shows the device name with its address on a second line.
        mAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the mDevices index because AddDevice adds rows and devices
        // together.
        BluetoothDevice device = mDevices.get(position);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
