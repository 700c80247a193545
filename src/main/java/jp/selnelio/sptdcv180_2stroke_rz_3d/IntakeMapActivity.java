/*
 * Edits the atmospheric correction in the first row and the 23 intake-pipe corrections below it.
 * Store() reads value[0] back as AtmPressure and value[1..23] as the array, then sets
 * Global.EditIntakeMap.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

//****************************************************************/
// 吸気圧MAP設定
//*****************************************************************/
public class IntakeMapActivity extends SettingEditActivity {
    @Override
    protected void SetTable() {
        AddRow("大気圧補正値", mSettingData.AtmPressure);
        for (int i = 0; i < 23; i++) {
            AddRow("吸気管圧補正値" + (i + 1), mSettingData.IntakePressure[i]);
        }
    }

    @Override
    protected void Store(int[] value) {
        mSettingData.AtmPressure = value[0];
        System.arraycopy(value, 1, mSettingData.IntakePressure, 0, 23);
        Global.EditIntakeMap = true;
    }
}
