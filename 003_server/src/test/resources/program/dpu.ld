ENTRY(main)
SECTIONS {
  . = 0x80000000;
  .text : { *(.text*) }
  . = 0x100;
  .data : { *(.data*) *(.rodata*) }
  .bss : { *(.bss*) *(COMMON) }
  . = 0x08000000;
  .mram : { *(.mram*) }
  /DISCARD/ : { *(.note*) *(.comment) *(.eh_frame*) }
}
