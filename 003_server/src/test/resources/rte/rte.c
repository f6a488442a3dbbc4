/* The test program of the server's runtime-structure and stdout-log tests: the runtime's tables as
 * data under the symbol names the ELF loader reads (no code touches them; the device stand-in runs
 * none). WRAM from 0x100, the wait queue table at the unaligned 0x302, the system mailbox at 0x400,
 * the initial heap pointer 0x1000 (dpu.ld), the stdout buffer at MRAM offset 0. */
#include <stddef.h>

int nr_threads_enabled = 4;
/* per tasklet: stack size, stack address */
unsigned stack_table[4][2] = { {0x200, 0x800}, {0x100, 0xa00}, {0x100, 0xb00}, {0x100, 0xc00} };
/* per tasklet: mailbox address, mailbox size */
unsigned mailbox_table[4][2] = { {0x500, 2}, {0x510, 4}, {0x520, 6}, {0x530, 8} };
unsigned system_mailbox[8] __attribute__((section(".mailbox"))) = { 1 };
/* per thread (16): the next waiting thread, 255 for none; one queue 0 -> 2 -> 3 -> 0 */
unsigned char wait_queue_table[16] __attribute__((section(".waitqueue"), aligned(1))) =
    { 2, 255, 3, 0, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255 };
/* wait queue hint, initial count, current count: one byte each from the lowest */
unsigned semaphore_items = 0x00020401;
unsigned semaphore_slots = 0x000004ff;
unsigned barrier_all = 0x000104ff;
unsigned mutex_list = 0;
unsigned mutex_log = 0;
unsigned heap_pointer = 0x1040;

/* Messages as the runtime writes them: a format of conversions only, then its arguments (%c one
 * byte, %s up to its NUL, %f a double, %lld 8 bytes, bare S D X F a string and 4-byte values). */
struct __attribute__((packed)) messages {
    char f1[17]; int d; char c1; unsigned u; char c2; unsigned x; char c3; long long l;
    char f2[10]; char s[3]; char eq; double f;
    char f3[5]; char n[2]; int d3; int x3; float f3v;
    char free[64];
} stdout_buffer __attribute__((section(".stdout"))) = {
    "%d%c%u%c%x%c%lld", -42, ',', 4294967295u, ',', 0xbeef, ',', -5000000000LL,
    "%s%c%5.2f", "pi", '=', 3.14159,
    "SDXF", "n", 7, 255, 1.5f
};
/* The buffer starts at MRAM offset 0: the offset of the next message is also its address. */
unsigned stdout_write_pointer = offsetof(struct messages, free);

int main(void)
{
    return 0;
}
