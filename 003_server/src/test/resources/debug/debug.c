/* The test program of the server's debugging tests: globals in WRAM, code in IRAM. */
struct point { int x; int y; };

int counter = 7;
struct point origin = { 3, 4 };

int add(int a, int b)
{
    int sum = a + b;
    counter = counter + sum;
    return sum;
}

int main(void)
{
    int local = 5;
    local = add(local, origin.y);
    return local;
}

/* Where the runtime's stack walk stops (the runtime symbol bootstrap_stop). */
void bootstrap_stop(void)
{
}

/* Read through pointers and at addresses that are not multiples of 4. */
int table[2] = { 10, 20 };
int *ptable = table;
int **pptable = &ptable;
char letter = 'Q';
char first = 'F';
char second = 'S';
