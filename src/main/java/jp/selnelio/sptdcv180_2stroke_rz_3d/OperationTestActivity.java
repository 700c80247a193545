/*
 * Sends one command asking the ECU to run at the RPM typed in the field. The input is parsed,
 * range-checked and packed into a 5-byte frame. The frame is written to the application's
 * BluetoothService when one exists. Nothing on this screen stops the run.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

//****************************************************************/
// 動作確認  指定回転数でECUを動作させる (全停止はメイン画面)
//*****************************************************************/
public class OperationTestActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mEdit00;
    private Button  mButton00;
    private Globals Global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operationtest);

        mEdit00 = findViewById(R.id.edit00);
        mButton00 = findViewById(R.id.button00);
        mButton00.setOnClickListener(this);
        Global = (Globals)this.getApplication();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case (R.id.button00):                   //開始
                int rpm;
                try {
                    rpm = Integer.parseInt(mEdit00.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // A blank or non-numeric entry becomes -1, so it fails the range check below
                    // and gets the same toast.
                    rpm = -1;
                }
                // 65535 is the largest value two bytes can hold, matching the two bytes buf[3..4]
                // that ShortToBuf fills after the command byte.
                if (rpm < 0 || rpm > 65535) {
                    Toast.makeText(this,"回転数は0～65535の整数で入力してください",Toast.LENGTH_SHORT).show();
                    break;
                }
                byte buf[] = new byte[5];
                // The first two bytes hold the frame's total length, 5, which is also the size of
                // buf.
                buf[0] = 0x05;buf[1] = 0x00;            //送信バッファー数
                buf[2] = 0x35;          //Command 53
                Global.ShortToBuf(buf, 3, rpm);
                // Without a connection the tap does nothing beyond the range check.
                if (Global.BluetoothService != null) {
                    Global.BluetoothService.write(buf);
                }
                break;
        }
    }
}
