/*
 * Main menu that connects over Bluetooth to a controller, reads its three setting maps, switches
 * the active map and opens the screens for monitoring, testing, writing, editing and file
 * handling. Shared state lives in the Globals application object: the adapter, the single
 * BluetoothService, the device address, the four edit flags, the selected map and the map names.
 * ButtonSelect redraws every button from that state and is called after each change. The service
 * reports through mHandler, which reassembles length-prefixed replies and, after a connect,
 * requests the setting data map by map. Actions that would drop unsaved edits first go through
 * CheckDialog, whose tag decides what runs after confirmation.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

//メインメニュー
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CheckDialog.CheckDialogListener {

    //ダイアプレイの寸法
    private int DisplayWidth;
    private int DisplayHeight;
    private float DisplayDensity;

    /**
     * Application object cast in onCreate; every Bluetooth, map and edit-flag value this screen
     * reads or writes is kept there, so it survives the other screens started from here.
     */
    private Globals Global;

    private FragmentManager flagmentManager;
    /**
     * One dialog instance is reused for every confirmation; the message is set just before each
     * show, and the show tag tells onDialogPositiveClick which action to run.
     */
    private CheckDialog dialog;

    //IntentにてBluetoothの処理を行うActivityに送るRequest ID
    private static final int REQUEST_ENABLEBLUETOOTH = 101;
    /**
     * These request codes start at 101, apart from the codes 1 to 8 used for the menu screens, so
     * onActivityResult can tell the Bluetooth cases from screen returns.
     */
    private static final int REQUEST_CONNECTDEVICE = 102;

    private static final int REQUEST_LOCATION_PERMISSIONS = 103; //位置情報のアクセス権
    private static final int REQUEST_FILEACCESS_PERMISSIONS = 104; //設定データのファイル管理

    //Buttons
    private ToggleButton mButton00;
    private Button mButton01;
    private Button mButton02;
    private Button mButton03;
    private Button mButton04;
    private Button mButton05;
    private Button mButton06;
    private Button mButton07;
    private Button mButton08;
    private Button mButton09;
    private ToggleButton mButton10;
    private ToggleButton mButton11;
    private ToggleButton mButton12;
    private Button mButton99;

    //送受信バッファ
    private static final int READBUFFERSIZE = 1280;
    /**
     * Reassembly buffer for one incoming frame; bytes from several received chunks are appended
     * here until the frame's declared length is reached.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Number of bytes of the current frame stored so far; 0 means the next byte starts a new
     * frame.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected total length of the current frame; it is a placeholder of 2 until the two length
     * bytes have arrived.
     */
    private int mReadBufferLen = 0;

    //設定データ
    private SettingData mSettingData;
    private SettingData[] mMapData;
    /**
     * Map number of the next setting-data request, stepped 0, 1, 2 by SettingDataRead.
     */
    private int MapReadNo;
    private float scale;

    //ProgressBar表示
    private boolean ProgressBarON = false;

    /**
     * Binds the buttons, takes the shared state from Globals, and checks Bluetooth support before
     * asking for file access.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //スリープ無効
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton02 = findViewById(R.id.button02);
        mButton03 = findViewById(R.id.button03);
        mButton04 = findViewById(R.id.button04);
        mButton05 = findViewById(R.id.button05);
        mButton06 = findViewById(R.id.button06);
        mButton07 = findViewById(R.id.button07);
        mButton08 = findViewById(R.id.button08);
        mButton09 = findViewById(R.id.button09);
        mButton10 = findViewById(R.id.button10);
        mButton11 = findViewById(R.id.button11);
        mButton12 = findViewById(R.id.button12);
        mButton99 = findViewById(R.id.button99);

        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);
        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);
        mButton06.setOnClickListener(this);
        mButton07.setOnClickListener(this);
        mButton08.setOnClickListener(this);
        mButton09.setOnClickListener(this);
        mButton10.setOnClickListener(this);
        mButton11.setOnClickListener(this);
        mButton12.setOnClickListener(this);
        mButton99.setOnClickListener(this);

        // Globals is the application class, so this cast depends on the manifest naming it as the
        // application.
        Global = (Globals) getApplication();
        mSettingData = Global.getSettingData();
        mMapData = Global.getMapData();
        MapReadNo = 0;

        // The dialog calls back into this activity through CheckDialogListener, which is why this
        // class is passed as its listener.
        flagmentManager = getSupportFragmentManager();
        dialog  = new CheckDialog();
        dialog.setOnClickListener(this);

        // Called before the adapter check because it only uses Globals and the buttons, giving
        // labels and enabled states from the start.
        ButtonSelect();

        //ディスプレイの寸法取得
        DisplayWidth = getResources().getDisplayMetrics().widthPixels ;
        DisplayHeight = getResources().getDisplayMetrics().heightPixels ;
        DisplayDensity = getResources().getDisplayMetrics().density ;

        // 端末が Bluetooth をサポートしているかを確認
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        Global.BluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter the app finishes here; finishing inside onCreate skips onStart and
        // onResume, so requestBluetoothFeature never runs against a null adapter.
        if(Global.BluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_is_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //ファイル管理権限のチェック
        if (Build.VERSION.SDK_INT >= 23) {
            // Runtime permissions exist only from API 23; older versions grant them at install
            // time.
            requestFileAccessPermission();
        }
    }

    /**
     * Runs on every return to the foreground, so a refused Bluetooth or location request is asked
     * again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Bluetooth機能をリクエスト
        requestBluetoothFeature();
    }

    @Override //アプリが休止する時
    protected void onPause() {
        super.onPause();
    }

    /**
     * Disconnects and drops the shared service so no connection stays open after the main menu is
     * gone.
     */
    @Override //アプリが閉じる時
    protected void onDestroy() {
        super.onDestroy();
        if (Global.BluetoothService != null) {
            Global.BluetoothService.disconnect();
            Global.BluetoothService = null;
        }
    }

    //バックキーを無効にする
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so this menu cannot be left with it; other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every button on the menu routes here and is told apart by its view id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.button00:                     //Bluetooth接続
                // The toggle has already flipped by the time onClick runs, so isChecked tells the
                // requested action. For a connect it is set back to unchecked and disabled; the
                // connected message in mHandler later checks and enables it.
                mButton00.setEnabled(false);
                if(mButton00.isChecked()) {
                    mButton00.setChecked(false);
                    // Any of the four edit flags means unsaved changes; the dialog asks first, and
                    // only a positive answer leads to ConnectButtonClick.
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager,"connect");
                    }
                    else {
                        ConnectButtonClick();
                    }
                }
                else {
                    // The button stays disabled after a disconnect until the service-ended message
                    // in mHandler enables it again.
                    disconnect();
                }
                break;
            case R.id.button01:                     //リアルタイムモニター
                intent = new Intent(getApplicationContext(), MonitorActivity.class);
                // The request codes 1 to 8 are not handled apart in onActivityResult; any return
                // only resets the service handler and redraws the buttons.
                startActivityForResult(intent, 1);
                break;
            case R.id.button02:                     //動作確認
                intent = new Intent(getApplicationContext(), OperationTestActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.button03:                     //マップ書込み&スパーク動作
                if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                    dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                    dialog.show(flagmentManager,"ecuwrite");
                }
                else {
                    intent = new Intent(getApplicationContext(), EcuWriteActivity.class);
                    startActivityForResult(intent, 3);
                }
                break;
            case R.id.button04:                     //初期設定
                intent = new Intent(getApplicationContext(), InitActivity.class);
                startActivityForResult(intent, 4);
                break;
            case R.id.button05:                     //吸気圧MAP設定
                intent = new Intent(getApplicationContext(), IntakeMapActivity.class);
                startActivityForResult(intent, 8);
                break;
            case R.id.button06:                     //点火MAP&補正マップ設定
                intent = new Intent(getApplicationContext(), IgMapActivity.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.button07:                     //YPVSMAP設定
                intent = new Intent(getApplicationContext(), YPVSMapActivity.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.button08:                     //ファイル読込み
                if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                    dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                    dialog.show(flagmentManager,"fileload");
                }
                else {
                    intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                    startActivityForResult(intent, 6);
                }
                break;
            case R.id.button09:                     //ファイル書き込み
                intent = new Intent(getApplicationContext(), FileSaveActivity.class);
                startActivityForResult(intent, 7);
                break;
            case R.id.button10:                     //MAP選択0
                mButton10.setEnabled(false);
                // Tapping an unselected map checks it; it is disabled until the controller
                // confirms the change in onMapChange.
                if(mButton10.isChecked()) {
                    //変更
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager,"mapchange0");
                    }
                    else {
                        MapSelect(0);
                    }
                }
                else {
                    // Tapping the map already selected would uncheck it, so it is checked again;
                    // one map always stays selected.
                    mButton10.setChecked(true);
                    mButton10.setEnabled(true);
                }
                break;
            case R.id.button11:                     //MAP選択1
                mButton11.setEnabled(false);
                if(mButton11.isChecked()) {
                    //変更
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager,"mapchange1");
                    }
                    else {
                        MapSelect(1);
                    }
                }
                else {
                    mButton11.setChecked(true);
                    mButton11.setEnabled(true);
                }
                break;
            case R.id.button12:                     //MAP選択2
                mButton12.setEnabled(false);
                if(mButton12.isChecked()) {
                    //変更
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap || Global.EditYPVSMap) {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager,"mapchange2");
                    }
                    else {
                        MapSelect(2);
                    }
                }
                else {
                    mButton12.setChecked(true);
                    mButton12.setEnabled(true);
                }
                break;
            case R.id.button99:                     //全停止
                CommandStop();
                break;
        }

    }

    /**
     * Leaves the chosen toggle unchecked and disabled while the change is pending, records it in
     * Globals and sends the change command; the reply handled in mHandler calls onMapChange to
     * finish it.
     */
    private void MapSelect(int num) {
        switch(num) {
            case 0:
                mButton10.setChecked(false);
                break;
            case 1:
                mButton11.setChecked(false);
                break;
            case 2:
                mButton12.setChecked(false);
                break;
        }

        //ENGに送信
        Global.SelectMap = num;
        // SelectMap is set before the controller answers, so a ButtonSelect run in between already
        // shows the new map as selected.
        CommandMapChange(Global.SelectMap);
    }
    //ダイアログ処理
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
        Intent intent;
        // The tag given to show() in onClick identifies which confirmation was accepted.
        String tag = dialog.getTag();
        switch( tag ){  // オブジェクトの名前で判別
            case "connect":
                // Confirming means the edits are thrown away, so all four flags are cleared before
                // the action runs and the warning marks disappear on the next ButtonSelect.
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                ConnectButtonClick();
                break;
            case "ecuwrite":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                intent = new Intent(getApplicationContext(), EcuWriteActivity.class);
                startActivityForResult(intent, 3);
                break;
            case "fileload":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(intent, 6);
                break;
            case "mapchange0":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                MapSelect(0);
                break;
            case "mapchange1":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                MapSelect(1);
                break;
            case "mapchange2":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Global.EditYPVSMap = false;
                MapSelect(2);
                break;
        }

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
        String tag = dialog.getTag();
        // The connect and map buttons were disabled before the dialog opened, so cancelling
        // enables them again, and the map toggles go back to the selected map.
        switch( tag ){  // オブジェクトの名前で判別
            case "connect":
                mButton00.setEnabled(true);
                break;
            case "mapchange0":
            case "mapchange1":
            case "mapchange2":
                ButtonSelect();
                break;
        }
    }

    //接続Buttonクリック
    private void ConnectButtonClick() {
        // The progress spinner is turned on first; it is turned off on connect, on connect
        // failure, on a cancelled device list or after the last map is read.
        ProgressBarON = true;
        invalidateOptionsMenu();

        // An empty address means no device was chosen yet, so the device list is shown and its
        // result leads to connect in onActivityResult.
        if (Global.DeviceAddress.equals("")) {
            //Bluetoothの検索結果画面を表示
            Intent intent = new Intent(getApplicationContext(), BluetoothListActivity.class);
            startActivityForResult(intent, REQUEST_CONNECTDEVICE);
        }
        else {
            connect();
        }
    }

    /**
     * Every started screen and every Bluetooth request comes back here.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The service is shared through Globals, so the messages it sends are pointed back at this
        // activity's mHandler before anything else.
        if (Global.BluetoothService != null) {
            // Handler を設定し直す
            Global.BluetoothService.setHandler(mHandler);
        }

        switch (requestCode) {
            case REQUEST_ENABLEBLUETOOTH:
                // リクエストに応じて処理を分岐
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Bluetooth機能の利用を許可しなかった場合、アプリケーションを終了
                    Toast.makeText(this, R.string.bluetooth_is_not_working, Toast.LENGTH_SHORT).show();
                    // Refusing to turn Bluetooth on closes the app; the return skips the
                    // ButtonSelect below.
                    finish();
                    return;
                }
                break;
            case REQUEST_CONNECTDEVICE:
                // リクエストに応じて処理を分岐
                if (Activity.RESULT_OK == resultCode) {
                    // ペアリング先デバイスのアドレスを取得
                    // アドレスを保持
                    Global.DeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
                    // The address chosen in the device list is kept in Globals, so later connects
                    // skip the list.
                    connect();
                }
                else {
                    //キャンセル時
                    Global.DeviceAddress = "";
                    // A cancelled device list undoes what ConnectButtonClick and onClick started:
                    // the button is usable again and the spinner is hidden.
                    mButton00.setChecked(false);
                    mButton00.setEnabled(true);
                    ProgressBarON = false;
                    invalidateOptionsMenu();
                }
                break;
        }
        // The other screens can change map names, edit flags or connection state, so the whole
        // menu is redrawn on each return.
        ButtonSelect();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bluetooth機能をリクエスト
     */
    private void requestBluetoothFeature() {
        // Location access is asked for first on API 23 and above; the request does not wait for
        // the answer before the enable check below.
        if (Build.VERSION.SDK_INT >= 23) {
            requestLocationPermission();
        }

        // Bluetoothの機能が有効化チェック
        if (Global.BluetoothAdapter.isEnabled()) {
            // Bluetooth is already on, so no enable request is needed.
            return;
        }
        // BluetoothのIntentを作成しアクティビティを起動
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer arrives in onActivityResult with REQUEST_ENABLEBLUETOOTH; only a cancel is
        // acted on there.
        startActivityForResult(enableBtIntent, REQUEST_ENABLEBLUETOOTH);
    }

    //位置情報のアクセス権確認
    private void requestLocationPermission() {
        // ACCESS_COARSE_LOCATION 権限が得られているか確認
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ACCESS_COARSE_LOCATION 権限が得られていない場合
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
        }
    }

    //ファイルアクセスのアクセス権確認
    private void requestFileAccessPermission() {
        // WRITE_EXTERNAL_STORAGE 権限が得られているか確認
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE 権限が得られていない場合
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FILEACCESS_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request made while another is still open comes back empty. It is asked again on the
        // next resume, so only an answered request is judged here.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is read because each request asks for a single permission; a
        // refusal of either one closes the app.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS:
                // 権限リクエストの結果を取得する
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限を得られた場合
                } else {
                    // 権限を得られなかった場合
                    Toast.makeText(this, R.string.location_is_not_working, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;
            case REQUEST_FILEACCESS_PERMISSIONS:
                // 権限リクエストの結果を取得する
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限を得られた場合
                } else {
                    // 権限を得られなかった場合
                    Toast.makeText(this, R.string.fileaccess_is_not_working, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;
            default:
                // 上記以外のrequestCodeならば処理しない
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Codes this activity did not send go to the default handling.
                return;
        }
    }

    //ProgressBar追加
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ActionBar に ProgressBar を表示
        getMenuInflater().inflate(R.menu.progressbar, menu);
        // invalidateOptionsMenu makes the system call this again, so setting ProgressBarON and
        // then invalidating shows or hides the spinner.
        if(ProgressBarON) {
            menu.findItem(R.id.menuitem_progress).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        else {
            menu.findItem(R.id.menuitem_progress).setActionView(null);
        }
        return true;
    }

    /**
     * Rebuilds labels, warning marks, the selected map and the enabled states from Globals; it
     * only reads shared state, so it can be called after any change.
     */
    private void ButtonSelect() {
        //Mapの名前表示
        if(Global.MapName[0].trim().equals("")) {
            // A blank or whitespace-only name gets a default label; the same text is set for the
            // on and off states so the label does not change when the toggle flips.
            mButton10.setText("マップ１");mButton10.setTextOn("マップ１");mButton10.setTextOff("マップ１");
        }
        else {
            // Names are trimmed before use, so padding in a stored name is not shown.
            mButton10.setText(Global.MapName[0].trim());
            mButton10.setTextOn(Global.MapName[0].trim());
            mButton10.setTextOff(Global.MapName[0].trim());
        }

        if(Global.MapName[1].trim().equals("")) {
            mButton11.setText("マップ２");mButton11.setTextOn("マップ２");mButton11.setTextOff("マップ２");
        }
        else {
            mButton11.setText(Global.MapName[1].trim());
            mButton11.setTextOn(Global.MapName[1].trim());
            mButton11.setTextOff(Global.MapName[1].trim());
        }

        if(Global.MapName[2].trim().equals("")) {
            mButton12.setText("マップ３");mButton12.setTextOn("マップ３");mButton12.setTextOff("マップ３");
        }
        else {
            mButton12.setText(Global.MapName[2].trim());
            mButton12.setTextOn(Global.MapName[2].trim());
            mButton12.setTextOff(Global.MapName[2].trim());
        }

        //設定変更箇所
        if(Global.EditInit) {
            // A marker drawable at the right side of each edit button shows which part has unsaved
            // changes.
            mButton04.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        }
        else {
            mButton04.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if(Global.EditIntakeMap) {
            mButton05.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        }
        else {
            mButton05.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if(Global.EditMap) {
            mButton06.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        }
        else {
            mButton06.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if(Global.EditYPVSMap) {
            mButton07.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        }
        else {
            mButton07.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A SelectMap outside 0 to 2 leaves the three toggles as they were.
        switch(Global.SelectMap) {
            case 0:
                mButton10.setChecked(true);
                mButton11.setChecked(false);
                mButton12.setChecked(false);
                break;
            case 1:
                mButton10.setChecked(false);
                mButton11.setChecked(true);
                mButton12.setChecked(false);
                break;
            case 2:
                mButton10.setChecked(false);
                mButton11.setChecked(false);
                mButton12.setChecked(true);
                break;
        }

        // Connected: monitoring, testing, writing, map choice and stop become usable, and file
        // loading is blocked. Maps 2 and 3 can be chosen only if they have a name; map 1 always
        // can.
        if(Global.BluetoothConnect) {
            mButton01.setEnabled(true);
            mButton02.setEnabled(true);
            mButton03.setEnabled(true);
            mButton06.setBackgroundResource(R.drawable.button_o);
            mButton07.setBackgroundResource(R.drawable.button_o);
            mButton08.setEnabled(false);
            mButton10.setEnabled(true);
            if(Global.MapName[1].trim().equals("")) {
                mButton11.setEnabled(false);
            }
            else {
                mButton11.setEnabled(true);
            }
            if(Global.MapName[2].trim().equals("")) {
                mButton12.setEnabled(false);
            }
            else {
                mButton12.setEnabled(true);
            }
            mButton99.setEnabled(true);
        }
        else
        {
            mButton01.setEnabled(false);
            mButton02.setEnabled(false);
            mButton03.setEnabled(false);
            mButton06.setBackgroundResource(R.drawable.button_g);
            mButton07.setBackgroundResource(R.drawable.button_g);
            // Disconnected: file loading is the only data action left, and every command button is
            // disabled since write would have no service to send through.
            mButton08.setEnabled(true);
            mButton10.setEnabled(false);
            mButton11.setEnabled(false);
            mButton12.setEnabled(false);
            mButton99.setEnabled(false);
        }
    }

    //bluetoothの接続
    private void connect() {
        // デバイスアドレスが空の場合は関係処理を行わない
        if (Global.DeviceAddress.equals("")) {
            // With no address there is nothing to connect to.
            return;
        }
        // Bluetoothサービスのオブジェクトが存在すれば既に接続処理中
        if (Global.BluetoothService != null) {
            // A service that exists is connecting or connected already, and a second one is not
            // created; it is cleared only by the service-ended message.
            return;
        }
        // BluetoothデバイスのMacアドレスを元にBluetoothDeviceオブジェクトを取得
        BluetoothDevice device = Global.BluetoothAdapter.getRemoteDevice(Global.DeviceAddress);
        // Bluetoothサービスのオブジェクトを作成
        Global.BluetoothService = new BluetoothService(this, mHandler, device);
        // Bluetooth接続開始
        Global.BluetoothService.connect();
    }

    //bluetooth切断
    private void disconnect() {
        // Bluetoothサービスのオブジェクトが存在しなければ何もしない
        if (Global.BluetoothService == null) {
            return;
        }

        // Only asks the service to disconnect; Globals keeps the service until mHandler receives
        // the service-ended message.
        Global.BluetoothService.disconnect();
    }
    //bluetooth送信
    private void write( byte[] string ){
        // Bluetoothサービスのオブジェクトが存在しなければデータ送信を行わない
        if (Global.BluetoothService == null) {
            // Without a service the frame is silently dropped.
            return;
        }
        Global.BluetoothService.write( string );
    }

    //設定データを要求
    private void RequestSettingData() {
        // Asks for the setting data of the map in MapReadNo; the answer comes back as a frame
        // whose byte 2 is the same command.
        byte buf[] = new byte[4];

        // Bytes 0 and 1 hold the frame's total length, low byte first, so this 4-byte frame sends
        // 0x04, 0x00.
        buf[0] = 0x04;buf[1] = 0x00;                    //送信バッファー数
        buf[2] = 0x31;          //Command 49
        buf[3] = (byte)MapReadNo;

        write(buf);
    }

    //MAP切替を送信
    private void CommandMapChange(int mapno) {
        // Same four-byte layout as the setting request: length 4, the command byte, then the map
        // number 0 to 2.
        byte buf[] = new byte[4];

        buf[0] = 0x04;buf[1] = 0x00;                    //送信バッファー数
        buf[2] = 0x39;          //Command 57
        buf[3] = (byte)mapno;

        write( buf );
    }

    //MAP送信完了
    private void onMapChange() {
        // Runs when the controller echoes the map-change command: the stored map is copied into
        // the current setting data, and the toggle disabled in onClick is enabled again.
        mSettingData.Copy(mMapData[Global.SelectMap]);
        switch (Global.SelectMap) {
            case 0:
                mButton10.setEnabled(true);
                break;
            case 1:
                mButton11.setEnabled(true);
                break;
            case 2:
                mButton12.setEnabled(true);
                break;
        }
        ButtonSelect();
    }

    //設定データを読み込み
    private boolean SettingDataRead(int len) {
        // Byte 3 of the reply carries the map number it belongs to; Globals parses the whole
        // frame. Reading map 0 returns true, MapReadNo becomes 1 and mHandler requests map 1; the
        // same happens for map 1; map 2 ends the sequence.
        MapReadNo = mReadBuffer[3];
        Global.GetSettingData(mReadBuffer);
        // After the last map the spinner is hidden and SettingDataReceive is set, so a reconnect
        // during this service's life skips the reading.
        if(MapReadNo == 2) {
            //ProgressBar非表示
            ProgressBarON = false;
            invalidateOptionsMenu();
            ButtonSelect();
            Global.SettingDataReceive = true;
            return false;
        }

        // Any map number other than 2, including one above it, steps on and asks for the next map.
        MapReadNo++;
        return true;
    }

    //全停止を送信
    private void CommandStop() {
        // Three-byte frame: total length 3 in bytes 0 and 1, then the command with no data after
        // it.
        byte buf[] = new byte[3];

        buf[0] = 0x03;buf[1] = 0x00;                    //送信バッファー数
        buf[2] = 0x5A;          //Command 90

        write(buf);
    }

    //bluetoothからの受信IOをする
    private final Handler mHandler = new Handler() {
        // Created while the activity is being constructed on the main thread, so the no-argument
        // Handler uses the main looper and handleMessage can update views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:                                 //状態変化
                    switch (msg.arg1) {
                        case 3:                         //接続完了
                            // On connect the stored setting data is read once; if it was read
                            // already, only the buttons and spinner are updated.
                            Global.BluetoothConnect = true;
                            mButton00.setChecked(true);
                            mButton00.setEnabled(true);
                            // MapReadNo is reset so the reading always starts from map 0.
                            if(!Global.SettingDataReceive) {
                                MapReadNo = 0;
                                RequestSettingData();
                            }
                            else {
                                ButtonSelect();
                                ProgressBarON = false;
                                invalidateOptionsMenu();
                            }

                            break;
                        case 2:                         //接続失敗
                            Toast.makeText(MainActivity.this, "接続できませんでした.", Toast.LENGTH_SHORT).show();
                            // The toggle was left unchecked in onClick, so only enabling it and
                            // redrawing is needed; the service stays in Globals until the
                            // service-ended message.
                            Global.BluetoothConnect = false;
                            mButton00.setEnabled(true);
                            ButtonSelect();
                            ProgressBarON = false;
                            invalidateOptionsMenu();
                            break;
                        case 4:                         //切断
                            Toast.makeText(MainActivity.this, "切断されました", Toast.LENGTH_SHORT).show();
                            // Only the toggle is unchecked here; the connection flags are cleared
                            // when the service-ended message follows.
                            mButton00.setChecked(false);
                            break;
                        case 6:                         //サービス終了
                            mButton00.setEnabled(true);
                            // Clearing the service lets the next connect create a new one, and
                            // clearing SettingDataReceive makes that connection read all three
                            // maps again.
                            Global.BluetoothService = null;
                            Global.BluetoothConnect = false;
                            Global.SettingDataReceive = false;
                            ButtonSelect();
                            break;
                    }
                    break;
                case 2:                                 //受信
                    // arg1 holds how many bytes of the received array are valid; they are added
                    // one at a time, so a frame may span several messages or one message may
                    // finish a frame and start the next.
                    byte[] abyteRead = (byte[]) msg.obj;
                    int iCountBuf = msg.arg1;
                    for (int i = 0; i < iCountBuf; i++) {
                        // If 1280 bytes pile up without finishing a frame, the counter restarts
                        // and the rest of this chunk is dropped.
                        if (mReadBufferCounter >= READBUFFERSIZE) {
                            mReadBufferCounter = 0;
                            break;
                        }
                        if (mReadBufferCounter == 0) {
                            // At the start of a frame the length is set to 2 so the completion
                            // check cannot match on the first byte.
                            mReadBufferLen = 2;
                        }
                        mReadBuffer[mReadBufferCounter] = abyteRead[i];
                        mReadBufferCounter++;
                        if (mReadBufferCounter == 2) {
                            // Once both length bytes have arrived, the declared total length
                            // replaces the placeholder. If BufToShort gives 4 for 0x04, 0x00, the
                            // frame ends with its fourth byte. A declared length below 2 never
                            // matches the counter, so bytes collect until the 1280 limit restarts
                            // it.
                            mReadBufferLen = Global.BufToShort(mReadBuffer,0);
                        }
                        // Byte 2 is the command echo, which decides how the finished frame is
                        // handled.
                        if (mReadBufferCounter == mReadBufferLen) {
                          if (mReadBuffer[2] == (byte)0x31) {    //49 設定データ
                                // A true result means another map is still to be read, so the next
                                // request goes out right away and one request is pending at a
                                // time.
                                boolean ret = SettingDataRead(iCountBuf);
                                if(ret) {
                                    RequestSettingData();
                                }
                          }
                            if (mReadBuffer[2] == (byte)0x39) {    //57 map change
                                onMapChange();
                            }

                            // Resetting the counter makes the next byte start a new frame, even
                            // inside the same received chunk.
                            mReadBufferCounter = 0;
                        }
                    }
                    break;
            }
        }
    };

}
