/*
 * Checks Esp32Image.create, which turns an Xtensa ELF into a flashable image. A helper builds
 * small ELF files from {address, size, type} triples. The first test reads the image back segment
 * by segment, checking how segments are ordered, aligned and merged. It also checks the XOR
 * checksum, the embedded SHA-256 of the ELF, and the trailing SHA-256. The second test feeds ELF
 * files that must be refused.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class Esp32ImageTest {
    /** A minimal Xtensa ELF32 whose sections are {address, size, type} with patterned bytes. */
    static byte[] elf(int machine, long[]... sections) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[sections.length];
        for (int i = 0; i < sections.length; i++) {
            offsets[i] = 52 + data.size();
            // Section i's bytes are (b + 7 * i) & 0xff, except that in a section at 0x3f400020 the
            // bytes from 0x90 to 0xaf stay zero; create refuses that section if any byte there is
            // set, as the second test shows.
            for (int b = 0; b < sections[i][1]; b++) data.write(b < 0x90 || b >= 0xb0 || sections[i][0] != 0x3f400020L ? (b + i * 7) & 0xff : 0);
        }
        // Section data starts right after the 52-byte ELF32 header, and the section header table
        // follows the data.
        int shoff = 52 + data.size();
        byte[] elf = new byte[shoff + 40 * sections.length];
        byte[] header = {0x7f, 'E', 'L', 'F', 1, 1, 1};
        System.arraycopy(header, 0, elf, 0, header.length);
        // Standard ELF32 header offsets: e_machine at 18, e_entry at 24, e_shoff at 32,
        // e_shentsize at 46 and e_shnum at 48, all little-endian.
        put16(elf, 18, machine); put32(elf, 24, 0x400d0024L); put32(elf, 32, shoff); put16(elf, 46, 40); put16(elf, 48, sections.length);
        System.arraycopy(data.toByteArray(), 0, elf, 52, data.size());
        for (int i = 0; i < sections.length; i++) {
            int p = shoff + 40 * i;
            // Each 40-byte section header sets sh_type at +4, sh_flags = 2 (SHF_ALLOC) at +8, then
            // address, file offset and size.
            put32(elf, p + 4, sections[i][2]); put32(elf, p + 8, 2); put32(elf, p + 12, sections[i][0]);
            put32(elf, p + 16, offsets[i]); put32(elf, p + 20, sections[i][1]);
        }
        return elf;
    }

    /**
     * Little-endian writers; put32 keeps only the low 32 bits of v.
     */
    static void put16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }
    static void put32(byte[] b, int o, long v) { for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i)); }

    @Test
    public void ordersFlashFirstAlignsPagesAndSealsTheImage() throws Exception {
        // Machine 94 is EM_XTENSA. Type 1 is PROGBITS and 14 is INIT_ARRAY, and the last two
        // sections are contiguous (0x3f400020 + 256 = 0x3f400120).
        byte[] elf = elf(94, new long[] {0x3ffb0000L, 10, 1}, new long[] {0x400d0020L, 64, 1},
                new long[] {0x3f400020L, 256, 1}, new long[] {0x3f400120L, 16, 14});
        byte[] image = Esp32Image.create(elf);
        assertEquals(0xe9, image[0] & 0xff);
        // The second byte is the segment count, 4.
        assertEquals(4, image[1]);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(elf), Arrays.copyOfRange(image, 0xb0, 0xd0));
        // Segment headers start at offset 24, and the checksum is the XOR of every segment byte
        // seeded with 0xef.
        int offset = 24, xor = 0xef;
        long[] loads = new long[4];
        for (int i = 0; i < 4; i++) {
            loads[i] = Esp32Image.u32(image, offset);
            int length = (int) Esp32Image.u32(image, offset + 4);
            offset += 8;
            // Each flash-mapped segment's data must sit at a file offset whose low 16 bits equal
            // its load address's low 16 bits.
            if (Esp32Image.flash(loads[i])) assertEquals(loads[i] & 0xffff, offset & 0xffff);
            for (int j = 0; j < length; j++) xor ^= image[offset + j] & 0xff;
            offset += length;
        }
        // The flash segment comes first, and the other segments follow it in the order listed.
        assertArrayEquals(new long[] {0x3f400020L, 0, 0x400d0020L, 0x3ffb0000L}, loads);
        // 272 = 256 + 16: the two contiguous sections were merged into one segment.
        assertEquals(272, Esp32Image.u32(image, 28));
        // The checksum sits in the last byte of the 16-byte block that ends the segments; for
        // example, offset 0x1234 gives end 0x123f.
        int end = offset | 15;
        assertEquals(xor, image[end] & 0xff);
        // The final 32 bytes are the SHA-256 of everything up to and including the checksum byte.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(image, end + 1)), Arrays.copyOfRange(image, end + 1, image.length));
    }

    @Test
    public void refusesForeignOrMisplacedElfFiles() {
        // Machine 40 instead of 94 is refused.
        assertThrows(Exception.class, () -> Esp32Image.create(elf(40, new long[] {0x3f400020L, 256, 1})));
        // The same section moved to 0x3f400040 is refused.
        assertThrows(Exception.class, () -> Esp32Image.create(elf(94, new long[] {0x3f400040L, 256, 1})));
        byte[] used = elf(94, new long[] {0x3f400020L, 256, 1});
        // Writes a non-zero byte at 0x95 inside the range the helper left zero.
        used[52 + 0x95] = 1;
        assertThrows(Exception.class, () -> Esp32Image.create(used));
        // Seventeen sections, with only the first one at the flash address, are refused.
        long[][] many = new long[17][];
        for (int i = 0; i < 17; i++) many[i] = new long[] {i == 0 ? 0x3f400020L : 0x3ffb0000L + 0x200L * i, 256, 1};
        assertThrows(Exception.class, () -> Esp32Image.create(elf(94, many)));
    }
}
