/*
 * Checks that a map encoded by Global.SetSettingData comes back intact when Global.GetSettingData
 * parses the same bytes as the ECU's reply. It also checks that a reply naming a map out of range
 * is ignored. writeCommand fills the shared working settings with distinct, partly negative values
 * and encodes them. Each test then clears the state the parse must rebuild before feeding the
 * buffer back.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalsTest extends AppTestBase {
    // Fills the working settings and builds the ECU's write command from them.
    private byte[] writeCommand(int no) {
        // The working settings are shared, so filling them here is what SetSettingData encodes
        // below.
        SettingData data = Global.getSettingData();
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 12; i++) {
                // Every angle is different (0 to 239), so a swapped row or column would fail the
                // array comparison.
                data.IgnAngl[j][i] = j * 12 + i;
            }
            data.RpmRange[j] = j * 500;
            data.ExDevice[j] = (short) (j * 5);
        }
        for (int i = 0; i < 12; i++) {
            // Load factors run from -30 to 80 and intake pressures from -50 to 60, so the signed
            // encoding and decoding are both exercised.
            data.LoadFactor[i] = i * 10 - 30;
        }
        for (int i = 0; i < 23; i++) {
            data.IntakePressure[i] = i * 5 - 50;
        }
        data.AtmPressure = 1013;
        data.IGcoilOnTime = 1200;
        data.PickupBase = 300;
        data.RevLimit = 9500;
        data.StrokeValue = 2;
        data.TachoPuls = 1;
        System.arraycopy("MAP-A".getBytes(), 0, data.FileName, 0, 5);
        data.Date = "2026/12/17".getBytes();
        data.Time = "21:40".getBytes();
        byte[] buf = new byte[1280];
        // The command is 673 bytes long and repeats that length in its first two bytes; the
        // 1280-byte buffer only needs to be big enough.
        assertEquals(673, Global.SetSettingData(no, buf));
        assertEquals(673, Global.BufToShort(buf, 0));
        return buf;
    }

    @Test
    public void aMapSentToTheEcuReadsBackWithEveryField() {
        byte[] buf = writeCommand(1);
        SettingData sent = new SettingData();
        sent.Copy(Global.getSettingData());
        // Clearing the working settings, map slot 1 and its name means every value checked below
        // must have come from the parse.
        Global.getSettingData().Copy(new SettingData());
        Global.getMapData()[1].Copy(new SettingData());
        Global.MapName[1] = "";
        // The number written into the command's map byte stays 1, so the packet still names slot
        // 1.
        buf[4] = 1;                                     // the ECU's answer carries the selected map here

        Global.GetSettingData(buf);

        SettingData got = Global.getSettingData();
        assertEquals(1, Global.SelectMap);
        assertEquals("MAP-A", Global.MapName[1].trim());
        assertArrayEquals(sent.IgnAngl, got.IgnAngl);
        // Angles travel as 400 minus the value: IgnAngl[0][10] is 10, stored at payload word 10
        // after the 5-byte header, so 390.
        assertEquals(390, Global.BufToShort(buf, 5 + 2 * 10));   // 400 minus the angle
        assertArrayEquals(sent.LoadFactor, got.LoadFactor);
        assertEquals(-30, got.LoadFactor[0]);
        assertArrayEquals(sent.IntakePressure, got.IntakePressure);
        assertEquals(-50, got.IntakePressure[0]);
        assertEquals(1013, got.AtmPressure);
        assertArrayEquals(sent.RpmRange, got.RpmRange);
        assertArrayEquals(sent.ExDevice, got.ExDevice);
        assertEquals(1200, got.IGcoilOnTime);
        assertEquals(300, got.PickupBase);
        assertEquals(9500, got.RevLimit);
        assertEquals(2, got.StrokeValue);
        assertEquals(1, got.TachoPuls);
        assertArrayEquals(sent.FileName, got.FileName);
        assertArrayEquals(sent.Date, got.Date);
        assertArrayEquals(sent.Time, got.Time);
        // Besides the working settings, the parse also fills the map slot that the packet names.
        assertArrayEquals(sent.RpmRange, Global.getMapData()[1].RpmRange);
    }

    @Test
    public void aPacketWithAMapNumberOutOfRangeChangesNothing() {
        byte[] buf = writeCommand(0);
        Global.getSettingData().Copy(new SettingData());
        // Maps are numbered 0 to 2, so 3 is out of range; in the second packet, 0x80 as a signed
        // byte is a negative selected map.
        buf[3] = 3;
        buf[4] = 0;
        Global.GetSettingData(buf);
        buf[3] = 0;
        buf[4] = (byte) 0x80;
        Global.GetSettingData(buf);

        // Neither packet may load anything or change the selection.
        assertEquals(0, Global.getSettingData().RevLimit);
        assertEquals(0, Global.SelectMap);
    }
}
