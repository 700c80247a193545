/*
 * Holds state that screens share through the Application object: live engine values, the settings
 * being edited, three stored maps with their names, the selected map, edit flags and Bluetooth
 * handles. onCreate gives each map slot and name a blank starting value before the screens use
 * them. SetSettingData and GetSettingData convert the working settings to and from a little-endian
 * byte frame for the device, and SettingFileSave and SettingFileLoad write and read the same
 * fields as comma-separated text lines. The byte helpers at the end do the 16-bit and 8-bit
 * packing for both frame methods.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 *
 * 全体共有データの保持クラス
 *
 */
public class Globals  extends Application {

    //****    受信データ格納
    public  int     RPM;                            // エンジン回転数
    public  float   IgnitionAngle;                  // 点火角度
    public  float   VoltageValue;                   // 電圧値
    public  int     PressureHighValue;              // 吸気管圧(高圧側)
    public  int     PressureLowValue;               // 吸気管圧(低圧側)
    public  int     PressureValue;                  // 吸気管圧
    public  int     LoadValue;                      // 負荷率確立の値
    public  int     RotationTime;                   // 点火時間
    public  int     LoadFactorValue;                // 負荷率
    public  int     ExDeviceAngle;                  // 電スロ入力

    //****    タコ受信データ格納
    public SettingData mSettingData;		    // セッティングデータ
    /**
     * Three slots indexed by map number 0 to 2, in step with MapName; mSettingData is the working
     * copy that the frame and file methods read from or write to.
     */
    public SettingData[] mMapData;              // マップデータ

    //**** マップ名
    public String[] MapName;
    //**** セレクトマップ
    public int SelectMap;                        // 走行セレクトマップ

    //**** デバイス再検索用デバイスアドレス保存
    public String   DeviceAddress = "";          // 検索デバイスアドレス


    //**** 現在セレクトマップ変更後の書き込みフラグ

    public boolean EditInit;             // マップ変更フラグ
    /**
     * The four Edit flags are cleared together by a successful save on the save screen.
     */
    public boolean EditMap;              // マップ変更フラグ
    public boolean EditIntakeMap;        // マップ変更フラグ
    public boolean EditYPVSMap;          // マップ変更フラグ


    //**** BluetoothSPP関連
    public BluetoothService	BluetoothService;	// Bluetooth通信サービス
    public BluetoothAdapter BluetoothAdapter;	// BluetoothAdapter : Bluetooth通信係
    public boolean          BluetoothConnect;   // Bluetooth状態確認
    public boolean          SettingDataReceive; // 設定データ受信の合図
    //**** 初期化
    public void onCreate() {
        super.onCreate();
        //    マップデータ
        mSettingData = new SettingData();
        mMapData = new SettingData[3];
        mMapData[0] = new SettingData();
        mMapData[1] = new SettingData();
        mMapData[2] = new SettingData();

        // Each name starts as 32 spaces, the same width as the 32-byte name field in the frame.
        byte[] str = new byte[32];
        Arrays.fill(str,(byte)' ');
        MapName = new String[3];
        MapName[0] = new String(str);
        MapName[1] = new String(str);
        MapName[2] = new String(str);

        // Map 0 is selected until a received frame sets SelectMap.
        SelectMap = 0;

        EditInit = false;
        EditMap = false;
        EditIntakeMap = false;
        EditYPVSMap = false;

        BluetoothConnect = false;
        SettingDataReceive = false;
    }

    //**** マップデータゲッター
    public SettingData getSettingData(){
        return mSettingData;
    }

    //**** マップデータゲッター
    public SettingData[] getMapData(){
        // Returns the array itself, so changes made by callers reach the shared slots.
        return mMapData;
    }

    //****    マップデータセットコマンド作成
    public int SetSettingData(int no, byte[] buf) {
// マップデータをクラスへコピー
        mMapData[no].Copy(mSettingData);
        // マップ名セット
        MapName[no] = new String(mSettingData.FileName);
// マップデータをBluetoothコマンドにコピー
        buf[0] = (byte)0;
        // Bytes 0 and 1 hold the frame length, written at the end once it is known, and byte 2 is
        // fixed at 0x32. Before packing, the working settings are stored in slot no and its name
        // is updated, so no must be 0 to 2.
        buf[1] = (byte)0;
        buf[2] = (byte)0x32;
        // The map number and 'W' follow the three-byte prefix, so the data begins at offset 5, the
        // offset GetSettingData reads from.
        int cnt = 3;
        //コマンドヘッダ
        buf[cnt++] = (byte) no;
        buf[cnt++] = (byte)'W';
        // 点火角度データ
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 12; i++) {
                // Angles are sent as 400 minus the stored value, and GetSettingData subtracts from
                // 400 again. A stored 100 goes out as 300 (bytes 0x2c, 0x01) and comes back as
                // 100. The order is row j of 20, then column i of 12.
                ShortToBuf(buf, cnt, (400-mSettingData.IgnAngl[j][i]));
                cnt += 2;
            }
        }
        // 点火コイルON幅
        ShortToBuf(buf,cnt,mSettingData.IGcoilOnTime);
        cnt += 2;
        // ピックアップベース幅
        ShortToBuf(buf,cnt,mSettingData.PickupBase);
        cnt += 2;
        // リミットカットRPM
        ShortToBuf(buf,cnt,mSettingData.RevLimit);
        cnt += 2;
        // エンジンストローク設定
        buf[cnt++] = (byte)mSettingData.StrokeValue;
        // タコメーター回転当たりの点火回数
        buf[cnt++] = (byte)mSettingData.TachoPuls;
        // RPMレンジ
        for (int i = 0; i < 20; i++) {
            ShortToBuf(buf,cnt,mSettingData.RpmRange[i]);
            cnt += 2;
        }
        // 負荷係数
        for (int i = 0; i < 12; i++) {
            // Load factors are signed, so -5 goes out as 65531, bytes 0xfb, 0xff.
            SignedShortToBuf(buf,cnt,mSettingData.LoadFactor[i]);
            cnt += 2;
        }
        // 吸気管圧補正値
        for (int i = 0; i < 23; i++) {
            // Intake pressures are sent as their distance below AtmPressure, the reverse of the
            // conversion GetSettingData applies after reading.
            ShortToBuf(buf,cnt,(mSettingData.AtmPressure-mSettingData.IntakePressure[i]));
            cnt += 2;
        }
        // 大気圧補正値
        ShortToBuf(buf,cnt,mSettingData.AtmPressure);
        cnt += 2;
        // 外部コントローラー設定
        for (int i = 0; i < 20; i++) {
            buf[cnt++] = (byte)mSettingData.ExDevice[i];
        }
        // ファイルネーム
        for (int i = 0; i < 32; i++) {
            // Name, date and time values are copied one byte each, keeping only their low 8 bits.
            buf[cnt++] = (byte)mSettingData.FileName[i];
        }
        // 設定データ作成日付
        for (int i = 0; i < 10; i++) {
            buf[cnt++] = (byte)mSettingData.Date[i];
        }
        // 設定データ作成時間
        for (int i = 0; i < 5; i++) {
            buf[cnt++] = (byte)mSettingData.Time[i];
        }
        // A trailing zero ends the frame. With every field packed, cnt is 673; it is written into
        // bytes 0 and 1 as 0xa1, 0x02 and returned, so buf must hold at least 673 bytes.
        buf[cnt++] = 0;
// データサイズ書き込み
        ShortToBuf(buf,0,cnt);
        return cnt;
    }

    //****    マップデータ読み込み
    public void GetSettingData(byte[] buf){
        // マップ番号
        int no = buf[3];
        // 走行マップ番号
        int select = buf[4];
        // buf[3] and buf[4] are read as signed bytes. Any number outside 0 to 2 makes the whole
        // frame ignored and leaves every field unchanged.
        if (no < 0 || no >= mMapData.length || select < 0 || select >= mMapData.length) {
            return;
        }
        SelectMap = select;
        // The layout from offset 5 matches SetSettingData field for field, so the two methods must
        // change together.
        int cnt = 5;
        // 点火角度
        for(int j=0; j<20; j++){
            for(int i=0; i<12; i++) {
                mSettingData.IgnAngl[j][i] = BufToShort(buf, cnt);
                cnt += 2;
                mSettingData.IgnAngl[j][i] = 400-mSettingData.IgnAngl[j][i];
            }
        }
        // 点火コイルON幅
        mSettingData.IGcoilOnTime = BufToShort(buf,cnt);
        cnt += 2;
        // ピックアップベース幅
        mSettingData.PickupBase = BufToShort(buf,cnt);
        cnt += 2;
        // リミットカットRPM
        mSettingData.RevLimit = BufToShort(buf,cnt);
        cnt += 2;
        // エンジンストローク設定
        mSettingData.StrokeValue = BufToChar(buf,cnt);
        cnt += 1;
        // タコメーター回転当たりの点火回数
        mSettingData.TachoPuls = BufToChar(buf,cnt);
        cnt += 1;
        // RPMレンジ
        for (int i = 0; i < 20; i++) {
            mSettingData.RpmRange[i] = BufToShort(buf,cnt);
            cnt += 2;
        }
        // 負荷係数
        for (int i = 0; i < 12; i++) {
            mSettingData.LoadFactor[i] = BufToSignedShort(buf,cnt);
            cnt += 2;
        }
        // 吸気管圧補正値
        for (int i = 0; i < 23; i++) {
            mSettingData.IntakePressure[i] = BufToShort(buf,cnt);
            cnt += 2;
        }
        // 大気圧補正値
        mSettingData.AtmPressure = BufToShort(buf,cnt);
        cnt += 2;
       // 負圧値をマイナス値に変換
        for (int i = 0; i < 23; i++) {
            mSettingData.IntakePressure[i] = mSettingData.AtmPressure - mSettingData.IntakePressure[i];
        }
        // 外部コントローラー設定
        for (int i = 0; i < 20; i++) {
            mSettingData.ExDevice[i] = BufToChar(buf,cnt);
            cnt += 1;
        }
        // ファイルネーム
        for (int i = 0; i < 32; i++) {
            // Name, date and time are copied as raw bytes. After them, the decoded settings go
            // into slot no and the name into MapName[no]. The working copy is then reloaded from
            // slot SelectMap, so it holds this frame's data only when no equals select.
            mSettingData.FileName[i] = buf[cnt++];
        }
        // 設定データ作成日付
        for (int i = 0; i < 10; i++) {
            mSettingData.Date[i] = buf[cnt++];
        }
        // 設定データ作成時間
        for (int i = 0; i < 5; i++) {
            mSettingData.Time[i] = buf[cnt++];
        }
       // コピー
        mMapData[no].Copy(mSettingData);
        // マップ名セット
        MapName[no] = new String(mSettingData.FileName);
        // 走行マップデータをセッティングデータへコピー
        mSettingData.Copy(mMapData[SelectMap]);
    }

    //***************************************************
    // 設定データファイル読み込み
    //***************************************************
    public boolean SettingFileLoad(String path){
        // The line order must match SettingFileSave exactly. The file holds no name, date or time,
        // so those fields keep their current values. A file that cannot be read to its end
        // changes nothing and gives false.
        SettingData before = new SettingData();
        // The snapshot is restored in the catch, so a partly read file cannot leave a mix of old
        // and new values.
        before.Copy(mSettingData);
        try (FileReader file = new FileReader(path);
             BufferedReader in = new BufferedReader(file)) {
            String buf;

            // 点火コイルON幅
            buf = in.readLine();
            // Each scalar is one line holding a decimal integer; a missing line gives null, and
            // parseInt then throws NumberFormatException.
            mSettingData.IGcoilOnTime = Integer.parseInt(buf);
            // ピックアップベース幅
            buf = in.readLine();
            mSettingData.PickupBase = Integer.parseInt(buf);
            // リミットカットRPM
            buf = in.readLine();
            mSettingData.RevLimit = Integer.parseInt(buf);
            // エンジンストローク設定
            buf = in.readLine();
            mSettingData.StrokeValue = (short)Integer.parseInt(buf);
            // タコメーター回転当たりの点火回数
            buf = in.readLine();
            mSettingData.TachoPuls = (short)Integer.parseInt(buf);
            // RPMレンジ
            buf = in.readLine();
            String[] dt;
            // A short or missing line fails in parsing or split, and is caught below.
            dt = buf.split(",");
            // Only the first 20 fields are used; any extra fields on the line are ignored.
            for (int i = 0; i < 20; i++) {
                mSettingData.RpmRange[i] = Integer.parseInt(dt[i]);
            }
            // 負荷係数
            buf = in.readLine();
            dt = buf.split(",");
            for (int i = 0; i < 12; i++) {
                mSettingData.LoadFactor[i] = Integer.parseInt(dt[i]);
            }
            // 吸気管圧補正値
            buf = in.readLine();
            dt = buf.split(",");
            for (int i = 0; i < 23; i++) {
                // Pressures are kept in the file as they are held in memory, without the
                // atmosphere conversion the byte frame uses.
                mSettingData.IntakePressure[i] = Integer.parseInt(dt[i]);
            }
            // 大気圧補正値
            buf = in.readLine();
            mSettingData.AtmPressure = Integer.parseInt(buf);
            // 点火角度データ
            for (int i = 0; i < 12; i++) {
                buf = in.readLine();
                dt = buf.split(",");
                for (int j = 0; j < 20; j++) {
                    mSettingData.IgnAngl[j][i] = Integer.parseInt(dt[j]);
                }
            }
            // 外部コントローラー設定
            buf = in.readLine();
            dt = buf.split(",");
            for (int i = 0; i < 20; i++) {
                // This is the last of 22 lines; anything after it is not read.
                mSettingData.ExDevice[i] = (short)Integer.parseInt(dt[i]);
            }
        } catch (IOException | NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            mSettingData.Copy(before);
            return false;
        }
        return true;
    }
    //***************************************************
    // 設定データファイル出力
    //***************************************************
    public boolean SettingFileSave(String path){
        // FileWriter replaces any existing file at path, and try-with-resources closes both
        // writers. An IOException from opening, writing or closing returns false.
        try (FileWriter file = new FileWriter(path);
             BufferedWriter out = new BufferedWriter(file)) {
            String buf;
            // 点火コイルON幅
            out.write(String.valueOf(mSettingData.IGcoilOnTime));
            out.newLine();
            // ピックアップベース幅
            out.write(String.valueOf(mSettingData.PickupBase));
            out.newLine();
            // リミットカットRPM
            out.write(String.valueOf(mSettingData.RevLimit));
            out.newLine();
            // エンジンストローク設定
            out.write(String.valueOf(mSettingData.StrokeValue));
            out.newLine();
            // タコメーター回転当たりの点火回数
            out.write(String.valueOf(mSettingData.TachoPuls));
            out.newLine();
            // RPMレンジ
            buf="";
            for(int i=0;i<20;i++) {
                buf += String.valueOf(mSettingData.RpmRange[i]);
                if(i<19) {
                    buf += ",";
                }
            }
            out.write(buf);
            out.newLine();
            // 負荷係数
            buf="";
            for(int i=0;i<12;i++){
                buf += String.valueOf(mSettingData.LoadFactor[i]);
                if(i<11) {
                    buf += ",";
                }
            }
            out.write(buf);
            out.newLine();
            // 吸気管圧補正値
            buf = "";
            for(int i=0;i<23;i++){
                buf += String.valueOf(mSettingData.IntakePressure[i]);
                if(i<22) {
                    buf += ",";
                }
            }
            out.write(buf);
            out.newLine();
            // 大気圧補正値
            out.write(String.valueOf(mSettingData.AtmPressure));
            out.newLine();
            // 点火角度データ
            for(int i=0;i<12;i++){
                buf="";
                for(int j=0;j<20;j++) {
                    buf += String.valueOf(mSettingData.IgnAngl[j][i]);
                    if(j<19) {
                        buf += ",";
                    }
                }
                out.write(buf);
                out.newLine();
            }
            // 外部コントローラー設定
            buf="";
            for(int i=0;i<20;i++) {
                buf += String.valueOf(mSettingData.ExDevice[i]);
                if(i<19) {
                    buf += ",";
                }
            }
            out.write(buf);
            out.newLine();
            // ファイル書き込み終了
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //****    2バイトデータを格納する 16進数変換
    public void ShortToBuf(byte[] bytes, int offset, int value){
        // Formats the value as four hex digits, then stores the last two as the low byte at offset
        // and the first two as the high byte. For example, 400 gives "0190", so the bytes are 0x90
        // then 0x01. The value must be 0 to 0xFFFF for the four-digit split to hold.
        String buf = String.format("%04x",value);
        bytes[offset] = (byte)Integer.parseInt(buf.substring(2,4),16);
        bytes[offset+1] = (byte)Integer.parseInt(buf.substring(0,2),16);
    }
    //****    Singned 2バイトデータを格納する 16進数変換
    public void SignedShortToBuf(byte[] bytes, int offset, int value){
        String buf;
        if(value<0){
            // Negative values are raised by 0x10000 into two's-complement form, so -1 becomes
            // 0xffff.
            value = value + 0x10000;
        }
        buf = String.format("%04x",value);
        bytes[offset] = (byte)Integer.parseInt(buf.substring(2,4),16);
        bytes[offset+1] = (byte)Integer.parseInt(buf.substring(0,2),16);
    }

    //****    2パイトバッファデータを数字に変換する
    public int BufToShort(byte[] bytes, int offset){
        // Formatter prints a negative byte as its unsigned value, so bytes 0x90 and 0x01 read as
        // "0190", giving 400; results range from 0 to 65535.
        return Integer.parseInt(String.format("%02x%02x",bytes[offset+1],bytes[offset]),16);
    }
    //****    2パイトバッファデータを数字に変換する(Signed)
    public int BufToSignedShort(byte[] bytes, int offset){
        int i = Integer.parseInt(String.format("%02x%02x",bytes[offset+1],bytes[offset]),16);
        // Results above 32767 stand for negatives, so 0xfffb gives 65531 - 65536 = -5.
        if(i>32767){
            i = i-65536;
        }
        return i;
    }

    //****    1パイトバッファデータを数字に変換する
    public short BufToChar(byte[] bytes, int offset){
        // Returns the byte as unsigned, 0 to 255: -1 prints as "ff" and gives 255.
        return Short.parseShort(String.format("%02x",bytes[offset]),16);
    }
}
