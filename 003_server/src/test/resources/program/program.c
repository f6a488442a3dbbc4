/* The test program of the server's program and memory jobs: code in IRAM, data in WRAM and MRAM. */
unsigned int values[2] = { 0x11223344, 0xcafebabe };
int total;
__attribute__((section(".mram"))) unsigned int table[4] = { 1, 2, 3, 4 };

int main(void)
{
    total = values[0] + values[1];
    return table[3] + total;
}
