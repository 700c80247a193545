/*
 * Writes a saved settings CSV into one of the ECU's maps. The user types a file name or picks one
 * through FileListActivity (request code 1), chooses a map slot in the radio group, and taps
 * write. The file is loaded into the application's settings and stamped with the typed name and
 * the current date and time. Global.SetSettingData then encodes it into mWriteBuffer, and it is
 * sent over the shared BluetoothService. The screen closes after a write whether or not a
 * connection exists.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

//****************************************************************/
// マップ書込み  保存データファイルをECUのマップ(１～３)へ書き込む
//*****************************************************************/
public class EcuWriteActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mEdit00;
    private Button  mButton00;
    private Button  mButton01;
    private RadioGroup mRadio00;

    private String FolderName;
    private Globals Global;

    //送信バッファ
    private static final int WRITEBUFFERSIZE = 1280;
    /**
     * Reused for every write. Only the first len bytes reported by SetSettingData are sent.
     */
    private byte[] mWriteBuffer = new byte[WRITEBUFFERSIZE];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecuwrite);

        //GUI準備
        mEdit00 = findViewById(R.id.edit00);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mRadio00 = findViewById(R.id.radio00);
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        //グローバル変数
        Global = (Globals)this.getApplication();
        // 走行セレクトマップを初期選択
        mRadio00.check(mRadio00.getChildAt(Global.SelectMap).getId());
        FolderName = new File(Environment.getExternalStorageDirectory(),"SP_TDC").getPath();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // ファイルリストへ
            case (R.id.button00):
                Intent intent = new Intent(this.getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent,1);
                break;
            // ECUへ書き込み
            case (R.id.button01):
                // The extension is added here, so the field holds only the bare name; "race"
                // becomes SP_TDC/race.csv.
                String path = FolderName + "/" + mEdit00.getText() + ".csv";
                if(!new File(path).exists()) {
                    Toast.makeText(this,"ファイルがありません.",Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!Global.SettingFileLoad(path)) {
                    Toast.makeText(this,"ファイルを読込できません.",Toast.LENGTH_SHORT).show();
                    break;
                }
                // ファイルに無い名前、日付、時間をセット
                SettingData data = Global.getSettingData();
                // Blanking first keeps the 32-byte name space-padded. "race" becomes 4 name bytes
                // followed by 28 spaces, and a name longer than 32 bytes is cut at 32.
                Arrays.fill(data.FileName, (byte)' ');
                byte[] name = mEdit00.getText().toString().getBytes();
                System.arraycopy(name, 0, data.FileName, 0, Math.min(name.length, data.FileName.length));
                Calendar now = Calendar.getInstance();
                // These patterns yield exactly 10 and 5 characters, matching the sizes of Date and
                // Time.
                System.arraycopy(DateFormat.format("yyyy/MM/dd", now).toString().getBytes(), 0, data.Date, 0, 10);
                System.arraycopy(DateFormat.format("kk:mm", now).toString().getBytes(), 0, data.Time, 0, 5);
                // 書込みコマンド送信
                int no = mRadio00.indexOfChild(findViewById(mRadio00.getCheckedRadioButtonId()));
                int len = Global.SetSettingData(no, mWriteBuffer);
                if (Global.BluetoothService != null) {
                    // Without a connection nothing is sent, but the screen still finishes below.
                    Global.BluetoothService.write(Arrays.copyOf(mWriteBuffer, len));
                }
                finish();
                break;
        }
    }

    //***************************************************
    // activityからのデータ受け取り
    //***************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FileListActivity returns the chosen name under "FileName". A cancelled pick leaves the
        // field as it was.
        if(requestCode == 1 && Activity.RESULT_OK == resultCode){
            mEdit00.setText(data.getStringExtra("FileName"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
