/*
 * Edits the five initial settings, one per row. Store() reads them back by position in the same
 * order and then sets Global.EditInit.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

//****************************************************************/
// 初期設定
//*****************************************************************/
public class InitActivity extends SettingEditActivity {
    @Override
    protected void SetTable() {
        AddRow("点火コイルON幅", mSettingData.IGcoilOnTime);
        AddRow("ピックアップベース幅", mSettingData.PickupBase);
        AddRow("リミットカットRPM", mSettingData.RevLimit);
        AddRow("エンジンストローク設定", mSettingData.StrokeValue);
        AddRow("タコメーター回転当たりの点火回数", mSettingData.TachoPuls);
    }

    @Override
    protected void Store(int[] value) {
        mSettingData.IGcoilOnTime = value[0];
        mSettingData.PickupBase = value[1];
        mSettingData.RevLimit = value[2];
        // StrokeValue and TachoPuls are shorts, so the cast narrows the entered int; 70000 would
        // be stored as 4464.
        mSettingData.StrokeValue = (short) value[3];
        mSettingData.TachoPuls = (short) value[4];
        Global.EditInit = true;
    }
}
