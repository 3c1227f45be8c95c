/*
 * Builds a minimal indexed PNG in memory and has GameScreen.patchPng overwrite palette entries,
 * then checks that the PLTE bytes and CRC were both updated. A loaded PNG without a palette must
 * be reported as unchanged and left byte for byte the same.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import org.junit.Test;

public class PatchPngTest {

    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        // A PNG chunk is its length, its type, its data, and a CRC-32 over the type and data, all
        // big-endian.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    @Test
    public void rewritesPaletteEntriesAndThePlteCrc() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 1, height 1, bit depth 8 and colour type 3, which is indexed colour, so the PLTE
        // chunk that follows is required.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        chunk(out, "IEND", new byte[0]);
        byte[] data = png.toByteArray();
        // The PLTE chunk starts after the 8-byte signature and the IHDR chunk (4 + 4 + 13 + 4 = 25
        // bytes).
        int plte = 8 + 25;

        // Each row is a palette index followed by red, green and blue: entry 1 takes bytes 3 to 5
        // and entry 2 takes bytes 6 to 8, while entry 0 stays 1, 2, 3.
        assertTrue(GameScreen.patchPng(data, new short[][] {{1, 0xAA, 0xBB, 0xCC}, {2, 255, 0, 128}}));

        byte[] palette = new byte[9];
        System.arraycopy(data, plte + 8, palette, 0, 9);
        org.junit.Assert.assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 255, 0, (byte) 128}, palette);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the 9 palette bytes, and it is stored right after them at
        // plte + 17.
        crc.update(data, plte + 4, 4 + 9);
        long stored = ((data[plte + 17] & 0xFFL) << 24) | ((data[plte + 18] & 0xFF) << 16) | ((data[plte + 19] & 0xFF) << 8) | (data[plte + 20] & 0xFF);
        assertEquals(crc.getValue(), stored);
    }

    @Test
    public void aPngWithoutPaletteIsLeftAlone() throws Exception {
        byte[] data = ResourceLoader.getInstance().loadBytes("e.png");
        byte[] before = data.clone();
        assertFalse(GameScreen.patchPng(data, new short[][] {{0, 1, 2, 3}}));
        org.junit.Assert.assertArrayEquals(before, data);
    }
}
