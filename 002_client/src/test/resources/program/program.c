/* The test program of DirectServiceTest: data at WRAM 0x100, a zeroed table after it, code in IRAM. */
int nr_threads_enabled = 1;
unsigned int magic[2] = { 0x11223344, 0xcafebabe };
int table[4];

int main(void)
{
    for (int i = 0; i < 4; i++)
        table[i] = magic[i % 2] + i;
    return table[3];
}
