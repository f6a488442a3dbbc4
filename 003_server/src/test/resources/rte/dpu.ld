ENTRY(main)
SECTIONS {
  . = 0x80000000;
  .text : { *(.text*) }
  . = 0x100;
  .data : { *(.data*) *(.rodata*) }
  .bss : { *(.bss*) *(COMMON) }
  .waitqueue 0x302 : { *(.waitqueue) }
  .mailbox 0x400 : { *(.mailbox) }
  init_heap_pointer = 0x1000;
  .stdout 0x08000000 : { *(.stdout) }
  /DISCARD/ : { *(.note*) *(.comment) *(.eh_frame*) }
}
