/*
 * Converts an ESP32 ELF file into a flashable application image. It reads the ELF section table
 * and keeps the allocated sections that carry data, then sorts them by address and merges runs
 * that touch in memory. Flash-mapped segments are placed before RAM segments, each with an 8-byte
 * address/length header, and zero padding segments keep flash data aligned to its 64 KB page
 * offset. A SHA-256 of the ELF is patched into the first segment. The image ends with an XOR
 * checksum and a SHA-256 of everything before it.
 */
package com.meldebex.coderon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Converts an ESP32 ELF file into a flashable application image. */
final class Esp32Image {
    /**
     * Reads four bytes little-endian into a non-negative long, so bytes 78 56 34 12 give
     * 0x12345678; out-of-range offsets throw rather than index past the array.
     */
    static long u32(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset > data.length - 4) throw new IOException("Kesik ELF dosyası.");
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    /**
     * Two-byte little-endian read with the same bounds check as u32.
     */
    static int u16(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset > data.length - 2) throw new IOException("Kesik ELF başlığı.");
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /** Writes a 32-bit little-endian value. */
    static void le(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) out.write(
                (int) (value >> (8 * i)) & 0xff);
    }

    /** True for addresses in the flash-mapped data or instruction regions. */
    static boolean flash(long address) {
        // Both ranges are half-open, so 0x3f800000 itself counts as RAM.
        return (address >= 0x3f400000L && address < 0x3f800000L)
                || (address >= 0x400d0000L && address < 0x40400000L);
    }

    /**
     * Holds a load address and its bytes; merging replaces bytes in place.
     */
    static final class Segment {
        long addr;
        byte[] bytes;

        Segment(long a, byte[] b) {
            addr = a;
            bytes = b;
        }
    }

    static byte[] create(byte[] elf) throws Exception {
        // Requires the ELF magic, 32-bit class and little-endian encoding, plus a fixed machine
        // value at offset 18; the 52-byte minimum covers the whole 32-bit header read below.
        if (elf.length < 52 || elf[0] != 0x7f || elf[1] != 'E' || elf[2] != 'L' || elf[3] != 'F'
                || elf[4] != 1 || elf[5] != 1 || u16(elf, 18) != 94) {
            throw new IOException("ESP32 ELF dosyası geçersiz.");
        }
        int sectionOffset = (int) u32(elf, 32);
        int sectionCount = u16(elf, 48);
        // Section headers must be 40 bytes each and fit inside the file; the long multiply keeps a
        // large count from overflowing the check.
        if (u16(elf, 46) != 40 || sectionCount < 1 || sectionOffset + (long) sectionCount * 40 > elf.length) {
            throw new IOException("ELF bölümleri geçersiz.");
        }
        // Collect allocated sections (PROGBITS, INIT_ARRAY, FINI_ARRAY) with data.
        List<Segment> sections = new ArrayList<>();
        for (int i = 0; i < sectionCount; i++) {
            int p = sectionOffset + i * 40;
            long type = u32(elf, p + 4), flags = u32(elf, p + 8), address = u32(elf, p + 12);
            long offset = u32(elf, p + 16), size = u32(elf, p + 20);
            // Flag bit 2 is the ELF allocate flag; sections with address 0 or no size are skipped.
            if ((type == 1 || type == 14 || type == 15) && (flags & 2L) != 0
                    && address != 0 && size != 0) {
                if (size > 4L * 1024 * 1024 || offset + size > elf.length) {
                    throw new IOException("ELF bölüm boyutu geçersiz.");
                }
                sections.add(new Segment(address, Arrays.copyOfRange(
                        elf, (int) offset, (int) (offset + size))));
            }
        }
        Collections.sort(sections, (left, right) -> Long.compare(left.addr, right.addr));
        // Merge adjacent sections of the same memory kind.
        List<Segment> segments = new ArrayList<>();
        for (Segment section : sections) {
            if (!segments.isEmpty()) {
                Segment last = segments.get(segments.size() - 1);
                // Only exactly contiguous sections of the same kind join, so a gap or an overlap
                // keeps them separate.
                if (last.addr + last.bytes.length == section.addr
                        && flash(last.addr) == flash(section.addr)) {
                    byte[] joined = Arrays.copyOf(last.bytes, last.bytes.length + section.bytes.length);
                    System.arraycopy(section.bytes, 0, joined, last.bytes.length, section.bytes.length);
                    last.bytes = joined;
                    continue;
                }
            }
            segments.add(section);
        }
        // Flash-mapped segments first, then RAM segments.
        List<Segment> ordered = new ArrayList<>();
        for (Segment segment : segments) if (flash(segment.addr)) ordered.add(segment);
        for (Segment segment : segments) if (!flash(segment.addr)) ordered.add(segment);
        // The first flash segment must start at 0x3f400020: its data then lands at image offset
        // 0x20 (24-byte header plus 8-byte segment header), matching its page offset without
        // padding.
        if (ordered.isEmpty() || ordered.get(0).addr != 0x3f400020L) {
            throw new IOException("Beklenmeyen ESP32 uygulama yerleşimi.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte 1 is the segment count, written as 0 here and patched once all segments are
        // emitted.
        out.write(new byte[]{(byte) 0xe9, 0, 2, 0x20});
        // Copies the ELF entry point from header offset 24.
        le(out, u32(elf, 24));
        out.write(new byte[]{(byte) 0xee, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
                0, 0, 0, 0, 1});
        byte[] appHash = MessageDigest.getInstance("SHA-256").digest(elf);
        // The checksum starts at 0xef and XORs every data byte; emitted counts padding segments
        // too.
        int checksum = 0xef, emitted = 0;
        for (Segment segment : ordered) {
            // Flash segments must sit at the same 64 KB page offset as their address; insert a padding segment.
            if (flash(segment.addr) && ((out.size() + 8) & 0xffff) != (segment.addr & 0xffff)) {
                // Padding plus its own 8-byte header moves the next data to the wanted offset:
                // with out.size() 0x1234 and address 0x3f410020, pad is 0xEDDC and data starts at
                // 0x1234+16+0xEDDC = 0x10020.
                int pad = (int) (((segment.addr - out.size() - 0x10L) & 0xffff));
                le(out, 0);
                le(out, pad);
                out.write(new byte[pad]);
                emitted++;
            }
            // Rounds length up to a multiple of 4, so 5 bytes become 8 with zero fill.
            byte[] data = Arrays.copyOf(segment.bytes, (segment.bytes.length + 3) & ~3);
            // If a flash segment would end in the first 36 bytes of a 64 KB page, zeros extend it
            // to end at page offset 36; ending at offset 10 adds 26 bytes.
            if (flash(segment.addr) && ((out.size() + 8 + data.length) & 0xffff) < 36) {
                data = Arrays.copyOf(data, data.length + (36 - ((out.size() + 8 + data.length) & 0xffff)));
            }
            // Embed the ELF hash at image offset 0xb0 when it falls inside this segment.
            int segmentOffset = out.size() + 8;
            // With the first segment's data at 0x20, offset 0xb0 lies 0x90 bytes into it; the 32
            // bytes there must be zero before the hash replaces them.
            if (0xb0 >= segmentOffset && 0xb0 + 32 <= segmentOffset + data.length) {
                int position = 0xb0 - segmentOffset;
                for (int i = 0; i < 32; i++) {
                    if (data[position + i] != 0) {
                        throw new IOException("ELF kimliği alanı boş değil.");
                    }
                }
                System.arraycopy(appHash, 0, data, position, 32);
            }
            le(out, segment.addr);
            le(out, data.length);
            out.write(data);
            for (byte b : data) checksum ^= b & 0xff;
            emitted++;
        }
        // The limit is checked after building, so padding segments count against the 16 allowed.
        if (emitted > 16) throw new IOException("ESP32 bölüm sınırı aşıldı.");
        while ((out.size() & 15) != 15) out.write(0);
        out.write(checksum);
        byte[] image = out.toByteArray();
        image[1] = (byte) emitted;
        out.reset();
        out.write(image);
        // The trailing SHA-256 covers the image after the count patch and checksum.
        out.write(MessageDigest.getInstance("SHA-256").digest(image));
        byte[] result = out.toByteArray();
        if (result.length > 1920 * 1024) throw new IOException("Kod OTA alanına sığmıyor (1920 KB).");
        return result;
    }
}
