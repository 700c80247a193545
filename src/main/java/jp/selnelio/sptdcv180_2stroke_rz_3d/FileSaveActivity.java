/*
 * Lets the user type or pick a file name, then writes the shared settings to SP_TDC/<name>.csv
 * after a confirmation dialog. The save button only sets the message on the single CheckDialog
 * made in onCreate and shows it. The write itself happens in onDialogPositiveClick, which this
 * activity receives as the dialog's listener. The pick button and onActivityResult fill the field
 * from FileListActivity, as on the load screen. A successful write clears the shared edit flags
 * and closes the screen.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

//****************************************************************/
// 保存データファイル名設定、選択
//*****************************************************************/
public class FileSaveActivity extends AppCompatActivity
        implements View.OnClickListener ,CheckDialog.CheckDialogListener {
    private EditText mEdit00;
    private Button  mButton00;
    private Button  mButton01;

    private String FolderName;
    private CheckDialog dialog;
    private FragmentManager flagmentManager;
    private Globals Global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filesave);

        //GUI準備
        mEdit00 = findViewById(R.id.edit00);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        //グローバル変数
        Global = (Globals)this.getApplication();
        // 外部メモリチェック
        if( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            Toast.makeText(this,"ファイル読込できません。USBを外してください",Toast.LENGTH_SHORT).show();
            finish();
        }
        // 保存ディレクトリ準備
        SetupDirectry();
        // ダイアログ準備
        flagmentManager = getSupportFragmentManager();
        // The dialog is created once and reused: its message is replaced before each show, and
        // this activity is set as the receiver of its button callbacks.
        dialog = new CheckDialog();
        dialog.setOnClickListener(this);
    }

    //***************************************************
    // クリックイベントによる処理振り分け
    //***************************************************
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // ファイルリストへ
            case (R.id.button00):
                Intent intent = new Intent(this.getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent,1);
                break;
            // ファイル書き込み
            case (R.id.button01):
                // ファイルがあるかチェック
                File f = new File(FolderName+"/" +mEdit00.getText()+".csv");
                // Whether the file exists only chooses the wording of the message. Both cases lead
                // to the same write, which replaces any existing file. The field is read again
                // when the dialog is confirmed, so the path written uses the text it holds at that
                // moment.
                if(f.exists()) {
                    //　ダイアログデータ書き換え
                    dialog.setMessage(mEdit00.getText()+"は既に存在します.上書きしますか？");
                }else{
                    //　ダイアログデータ書き換え
                    dialog.setMessage(mEdit00.getText()+"に保存しますか？");
                }
                // ダイアログ表示
                dialog.show(flagmentManager,"savechack");
                break;
        }
    }

    //***************************************************
    // ダイアログ　正ボタン
    //***************************************************
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // ファイル書き込み
        // A failed write keeps the flags and the screen, so the edits still count as unsaved.
        if(!Global.SettingFileSave(FolderName+"/" +mEdit00.getText()+".csv")) {
            Toast.makeText(this,"ファイルに保存できません.",Toast.LENGTH_SHORT).show();
            return;
        }
        // 変更フラグクリア
        Global.EditInit = false;
        // Clearing all four flags marks every kind of edit as saved; this is reached only after
        // the write returned true.
        Global.EditIntakeMap = false;
        Global.EditMap = false;
        Global.EditYPVSMap = false;
        // ファイル保存更新
        String[] path = {FolderName + "/" + mEdit00.getText() + ".csv"};
        // Registers the new file with the media scanner so it is listed for other apps; the
        // callback is empty and the screen closes without waiting for the scan.
        MediaScannerConnection.scanFile(getApplicationContext(), path, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        // 終了する
        finish();
    }

    //***************************************************
    // ダイアログ　負ボタン
    //***************************************************
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // ダイアログを閉じるだけ
    }
    //***************************************************
    // activityからのデータ受け取り
    //***************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the only one this screen starts. The returned name lacks ".csv", which
        // the save path appends.
        if(requestCode == 1 && Activity.RESULT_OK == resultCode){
            mEdit00.setText(data.getStringExtra("FileName"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //***************************************************
    // セットアップフォルダ確認作成、
    //***************************************************
    private void SetupDirectry()
    {
        // Same folder setup as the load screen: the folder is created under the external storage
        // root if absent, and FolderName is set whether or not mkdir succeeded.
        File f = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        if(!f.exists()){
            f.mkdir();
        }
        FolderName = f.getPath();
    }
}
