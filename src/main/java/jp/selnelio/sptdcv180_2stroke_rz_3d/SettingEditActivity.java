/*
 * Base class for the settings screens. onCreate takes the application's working SettingData, and
 * the subclass's SetTable() fills the table through AddRow(). AddRow records each EditText
 * together with the value it first showed. When the set button is tapped, every field is parsed in
 * that recorded order into one flat int array. The first non-integer stops the save with a toast
 * and moves focus to that field. Otherwise Store() runs only if some value differs, and the screen
 * closes.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

//****************************************************************/
// 設定画面の共通処理
//   SetTable() が AddRow() で数値入力欄の表を作り、設定ボタンで
//   全欄を読み取って値が変わっていれば Store() に渡す
//*****************************************************************/
public abstract class SettingEditActivity extends AppCompatActivity implements View.OnClickListener {
    protected Globals Global;
    /**
     * Store() writes into whatever object Global.getSettingData() returned; nothing here copies it
     * back.
     */
    protected SettingData mSettingData;

    private TableLayout mTable00;
    private Button mButton00;
    private final ArrayList<EditText> mEdit = new ArrayList<>();
    /**
     * Indexed like mEdit, so field i is compared with the value it started with.
     */
    private final ArrayList<Integer> mValue = new ArrayList<>();    // 表示時の値

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mTable00 = findViewById(R.id.table00);
        mButton00 = findViewById(R.id.button00);
        mButton00.setOnClickListener(this);

        Global = (Globals) getApplication();
        mSettingData = Global.getSettingData();
        // SetTable has to run after mTable00 and mSettingData are set, because AddRow and the
        // subclasses use both.
        SetTable();
    }

    //**** 表の作成
    protected abstract void SetTable();

    //**** 入力値の保存と変更フラグのセット (value は AddRow の順)
    protected abstract void Store(int[] value);

    //**** 行の追加 (label が null なら見出しなし)
    protected void AddRow(String label, int... values) {
        TableRow row = new TableRow(this);
        if (label != null) {
            TextView text = new TextView(this);
            text.setText(label);
            row.addView(text);
        }
        for (int value : values) {
            EditText edit = new EditText(this);
            // The signed flag lets negative settings be typed.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            edit.setMinEms(3);
            edit.setText(String.valueOf(value));
            row.addView(edit);
            mEdit.add(edit);
            mValue.add(value);
        }
        mTable00.addView(row);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button00:                     //設定
                int[] value = new int[mEdit.size()];
                boolean change = false;
                for (int i = 0; i < value.length; i++) {
                    try {
                        value[i] = Integer.parseInt(mEdit.get(i).getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "「" + mEdit.get(i).getText() + "」は整数ではありません", Toast.LENGTH_SHORT).show();
                        mEdit.get(i).requestFocus();
                        return;
                    }
                    // A field typed back to its original value counts as unchanged.
                    change |= (value[i] != mValue.get(i));
                }
                // With no change, Store() is skipped and the subclass's edit flag stays as it was.
                if (change) {
                    Store(value);
                }
                finish();
                break;
        }
    }
}
