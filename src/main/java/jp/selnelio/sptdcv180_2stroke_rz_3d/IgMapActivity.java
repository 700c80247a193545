/*
 * Builds the ignition map editor: one header row of 12 load factors, then 20 rows each holding an
 * RPM range followed by its 12 ignition angles. Store() unpacks the flat value array in that same
 * order and sets Global.EditMap.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

//****************************************************************/
// 点火MAP&補正マップ設定
//   1行目: 負荷係数   2行目から: RPMレンジ, その回転数の点火角度 x12
//*****************************************************************/
public class IgMapActivity extends SettingEditActivity {
    @Override
    protected void SetTable() {
        AddRow("RPM＼負荷係数", mSettingData.LoadFactor);
        for (int j = 0; j < 20; j++) {
            int[] row = new int[13];
            row[0] = mSettingData.RpmRange[j];
            System.arraycopy(mSettingData.IgnAngl[j], 0, row, 1, 12);
            AddRow(null, row);
        }
    }

    @Override
    protected void Store(int[] value) {
        System.arraycopy(value, 0, mSettingData.LoadFactor, 0, 12);
        for (int j = 0; j < 20; j++) {
            // Each RPM row takes 13 values after the 12 load factors, so row j starts at 12 + 13j.
            // For example, row 1's RPM is value[25] and its angles are value[26..37].
            mSettingData.RpmRange[j] = value[12 + j * 13];
            System.arraycopy(value, 13 + j * 13, mSettingData.IgnAngl[j], 0, 12);
        }
        Global.EditMap = true;
    }
}
