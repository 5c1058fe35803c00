/*
 * Stand-in linker script for the ESP32 app layout that Esp32Image converts: the app descriptor
 * (magic word, zeros where the ELF SHA-256 goes) at 0x3f400020, read-only data and constructors
 * after it, code at 0x400d0020 and data in DRAM. No sections are garbage-collected, so the
 * service markers stay in the image. As on the ESP32, the libgcc and C helpers that Debian's lx106
 * libgcc leaves out live in ROM, here at stand-in addresses.
 */
PROVIDE(__addsf3 = 0x40000400); PROVIDE(__subsf3 = 0x40000410); PROVIDE(__mulsf3 = 0x40000420);
PROVIDE(__fixunssfsi = 0x40000430); PROVIDE(__floatsisf = 0x40000440); PROVIDE(__floatunsisf = 0x40000450);
PROVIDE(__extendsfdf2 = 0x40000460); PROVIDE(__truncdfsf2 = 0x40000470); PROVIDE(__adddf3 = 0x40000480);
PROVIDE(__subdf3 = 0x40000490); PROVIDE(__muldf3 = 0x400004a0); PROVIDE(__divdf3 = 0x400004b0);
PROVIDE(__fixdfsi = 0x400004c0); PROVIDE(__fixunsdfsi = 0x400004d0); PROVIDE(__floatsidf = 0x400004e0);
PROVIDE(__floatunsidf = 0x400004f0); PROVIDE(__divsi3 = 0x40000500); PROVIDE(__udivsi3 = 0x40000510);
PROVIDE(__umodsi3 = 0x40000520); PROVIDE(__divdi3 = 0x40000530); PROVIDE(__udivdi3 = 0x40000540);
PROVIDE(__umoddi3 = 0x40000550); PROVIDE(__muldi3 = 0x40000560); PROVIDE(__umulsidi3 = 0x40000570);
PROVIDE(memcpy = 0x40000580); PROVIDE(memmove = 0x40000590); PROVIDE(memset = 0x400005a0);
PROVIDE(memcmp = 0x400005b0); PROVIDE(strlen = 0x400005c0); PROVIDE(malloc = 0x400005d0);
PROVIDE(free = 0x400005e0);
MEMORY {
  drom (r) : ORIGIN = 0x3f400020, LENGTH = 0x3fffe0
  irom (rx) : ORIGIN = 0x400d0020, LENGTH = 0x32ffe0
  dram (rw) : ORIGIN = 0x3ffb0000, LENGTH = 0x2c200
}
SECTIONS {
  .flash.appdesc : { LONG(0xABCD5432) . = 256; } > drom
  .flash.rodata : { *(.rodata .rodata.* .gnu.linkonce.r.*) KEEP(*(.ctors*)) KEEP(*(.init_array*)) KEEP(*(.fini_array*)) } > drom
  .flash.text : { *(.literal .text .literal.* .text.* .gnu.linkonce.t.*) } > irom
  .dram0.data : { *(.data .data.* .sdata .sdata.*) } > dram
  .dram0.bss (NOLOAD) : { *(.bss .bss.* .sbss .sbss.* COMMON) } > dram
}
