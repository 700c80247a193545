/*
 * Holds one map's worth of ECU settings as public fields with fixed array sizes: a 20×12 ignition
 * table, 20 RPM ranges, 12 load factors, 23 intake corrections, 20 external-device values, and
 * fixed-length name, date and time bytes. The editing screens read and write these fields
 * directly. Copy() duplicates another instance element by element, so the two never share arrays.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import java.util.Arrays;

//****************************************************************/
// セッティングデータ (マップ１つ分の設定)
//*****************************************************************/
public class SettingData {
    /**
     * Row j holds the 12 angles for RpmRange[j], and column k holds the angle for LoadFactor[k],
     * as the ignition map screen lays them out.
     */
    public int[][]  IgnAngl = new int[20][12];         // 点火角度データ
    public int      IGcoilOnTime;                       // 点火コイルON幅
    public int      PickupBase;                         // ピックアップベース幅
    public int      RevLimit;                           // リミットカットRPM
    public short    StrokeValue;                        // エンジンストローク設定
    public short    TachoPuls;                          // タコメーター回転当たりの点火回数
    public int[]    RpmRange = new int[20];             // RPMレンジ
    public int[]    LoadFactor = new int[12];           // 負荷係数
    public int[]    IntakePressure = new int[23];       // 吸気管圧補正値
    public int      AtmPressure;                        // 大気圧補正値
    /**
     * Entry j belongs to RpmRange[j]; the YPVS screen labels each row with that RPM.
     */
    public short[]  ExDevice = new short[20];           // 外部コントローラー設定
    /**
     * A fixed 32 bytes, padded with spaces rather than terminated.
     */
    public byte[]   FileName = new byte[32];            // ファイルネーム
    public byte[]   Date = new byte[10];                // 設定データ作成日付
    public byte[]   Time = new byte[5];                 // 設定データ作成時間

    public SettingData() {
        // 名前は空白32文字 (Globals.MapName と同じ)
        Arrays.fill(FileName, (byte)' ');
    }

    //****    全データのコピー (配列は値をコピー)
    public void Copy(SettingData src) {
        for (int j = 0; j < 20; j++) {
            System.arraycopy(src.IgnAngl[j], 0, IgnAngl[j], 0, 12);
        }
        IGcoilOnTime = src.IGcoilOnTime;
        PickupBase = src.PickupBase;
        RevLimit = src.RevLimit;
        StrokeValue = src.StrokeValue;
        TachoPuls = src.TachoPuls;
        System.arraycopy(src.RpmRange, 0, RpmRange, 0, 20);
        System.arraycopy(src.LoadFactor, 0, LoadFactor, 0, 12);
        System.arraycopy(src.IntakePressure, 0, IntakePressure, 0, 23);
        AtmPressure = src.AtmPressure;
        System.arraycopy(src.ExDevice, 0, ExDevice, 0, 20);
        System.arraycopy(src.FileName, 0, FileName, 0, 32);
        System.arraycopy(src.Date, 0, Date, 0, 10);
        System.arraycopy(src.Time, 0, Time, 0, 5);
    }
}
