ENTRY(main)
SECTIONS {
  . = 0x80000000;
  .text : { *(.text*) }
  . = 0x100;
  .data : { *(.data*) *(.rodata*) }
  .bss : { *(.bss*) *(COMMON) }
  /DISCARD/ : { *(.note*) *(.comment) *(.eh_frame*) }
}
