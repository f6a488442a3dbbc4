package com.ralvinix.dpuservice.client;

/**
 * A parametrization structure for download/upload methods. It allows to select a range of
 * consecutive words in a memory.
 *
 * MemoryRange instances are mutable. For the sake of a concise fluent style they
 * are best used by chaining the fromTheBeginning()/startingAtPosition(n)/toTheEnd()... methods.
 */
public final class MemoryRange {
    private int begin = 0;
    /**
     * Null means the range runs to the end of the memory; otherwise this is an inclusive word
     * index.
     */
    private Integer end = null;

    private MemoryRange() {}

    public static MemoryRange aMemoryRange() {
        return new MemoryRange();
    }

    public static MemoryRange entireMemory() {
        return new MemoryRange().fromTheBeginning().toTheEnd();
    }

    /**
     * Changes the beginning of the memory range.
     */
    public MemoryRange startingAtPosition(int start) {
        begin = start;
        return this;
    }

    /**
     * Changes the beginning of the memory range.
     */
    public MemoryRange fromTheBeginning() {
        begin = 0;
        return this;
    }

    /**
     * Changes the end of the memory range.
     */
    public MemoryRange endingAtPosition(int finish) {
        end = finish;
        return this;
    }

    /**
     * Changes the end of the memory range.
     */
    public MemoryRange toTheEnd() {
        end = null;
        return this;
    }

    /**
     * @return the beginning of the memory range.
     */
    public int begin() {
        return begin;
    }

    /**
     * @return the inclusive end of the memory range, or null if no end is specified.
     */
    public Integer end() {
        return end;
    }

    /**
     * @return true if the memory range has an end defined, false if no explicit end is specified.
     */
    public boolean specifiesAnEnd() {
        return end != null;
    }

    /**
     * Both bounds are inclusive: with begin 2 and end 5, indexes 2 through 5 match. Without an
     * end, every index from begin onward matches.
     */
    public boolean contains(int index) {
        if (index >= begin())
            return  (!specifiesAnEnd()
                     || (index <= end()));
        else
            return false;
    }

    /**
     * @return the number of words in the range. Requires an explicit end; to test this,
     * call specifiesAnEnd() first.
     */
    public int length() {
        // Inclusive bounds add one, so begin 2 and end 5 give 4 words. With no end, unboxing null
        // throws NullPointerException.
        return end() - begin() + 1;
    }

    @Override
    public String toString() {
        // A range without an end prints as [begin,null].
        return "[" + begin + "," + end + "]";
    }
}
