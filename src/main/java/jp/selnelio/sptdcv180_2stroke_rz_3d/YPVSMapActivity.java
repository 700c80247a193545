/*
 * Edits one external-controller value for each of the 20 RPM ranges, labelling each row with its
 * RPM. Store() writes the values back as shorts and then sets Global.EditYPVSMap.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

//****************************************************************/
// YPVSMAP設定 (RPMレンジごとの外部コントローラー設定)
//*****************************************************************/
public class YPVSMapActivity extends SettingEditActivity {
    @Override
    protected void SetTable() {
        for (int j = 0; j < 20; j++) {
            AddRow(mSettingData.RpmRange[j] + "rpm", mSettingData.ExDevice[j]);
        }
    }

    @Override
    protected void Store(int[] value) {
        for (int j = 0; j < 20; j++) {
            // The cast narrows, so values outside the short range wrap.
            mSettingData.ExDevice[j] = (short) value[j];
        }
        Global.EditYPVSMap = true;
    }
}
