/*
 * Stand-in for the maker's com.ralvinix.buffers library (not served by any registry), written from
 * the project's callers (the server's MramService and MramDebugService): MRAM bytes to 32-bit
 * words, little-endian like the rest of the system; a trailing partial word is zero-padded.
 */
package com.ralvinix.buffers

import java.nio.{ByteBuffer, ByteOrder}
import java.util.Arrays

object MramConverters {
  def bytesToInts(bytes: Array[Byte]): Array[Int] = {
    val ints = new Array[Int]((bytes.length + 3) / 4)
    ByteBuffer.wrap(Arrays.copyOf(bytes, ints.length * 4)).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer.get(ints)
    ints
  }
}
