/*
 * Lets the user type or pick the name of a saved settings file and loads it into the shared
 * settings. The pick button opens FileListActivity with request code 1, and onActivityResult
 * copies the returned name into the text field. The load button builds SP_TDC/<name>.csv, checks
 * that the file exists and passes the path to Globals.SettingFileLoad. SetupDirectry runs in
 * onCreate before any click, because both paths use FolderName.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

//****************************************************************/
// 保存データロード
//*****************************************************************/
public class FileLoadActivity extends AppCompatActivity implements View.OnClickListener {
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
        setContentView(R.layout.activity_fileload);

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
            // When storage is not mounted the screen shows a message and closes; finish only marks
            // the activity to end, so the rest of onCreate still runs.
            Toast.makeText(this,"ファイル読込できません。USBを外してください",Toast.LENGTH_SHORT).show();
            finish();
        }
        // 保存ディレクトリ準備
        SetupDirectry();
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
                // Request code 1 ties the reply to the check in onActivityResult.
                startActivityForResult(intent,1);
                break;
            // ファイルデータロード
            case (R.id.button01):
                // ファイルがあるかチェック
                File f = new File(FolderName+"/" +mEdit00.getText()+".csv");
                // The name is used exactly as typed, with no trimming; an empty field gives a path
                // ending in "/.csv". The Globals object is the shared Application, so a successful
                // load changes the settings every screen reads.
                if(f.exists()) {
                    // ロードして終了する
                    // The screen closes only after a load; if the file is missing or cannot be
                    // read it stays open for another name.
                    if(Global.SettingFileLoad(FolderName + "/" + mEdit00.getText() + ".csv")) {
                        finish();
                    }else{
                        Toast.makeText(this,"ファイルを読込できません.",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this,"ファイルがありません.",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //***************************************************
    // activityからのデータ受け取り
    //***************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a tapped entry gives RESULT_OK, and a cancel leaves the field as it was. The
        // returned name has no ".csv"; the load step appends it.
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
        File f = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        // mkdir creates only this one folder under the external storage root, and its result is
        // not checked, so FolderName is set either way.
        if(!f.exists()){
            f.mkdir();
        }
        FolderName = f.getPath();
    }
}
