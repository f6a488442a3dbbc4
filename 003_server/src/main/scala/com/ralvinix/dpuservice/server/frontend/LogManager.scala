/*
 * Decodes binary log records from a DPU into text messages inside an Akka actor. Each record is a
 * format section, whose type-code bytes become a list of FormatToken values and which ends at a
 * zero byte, followed by the argument bytes those tokens consume in order. Plain tokens are
 * rendered in Scala. Percent-style specifiers are kept as printf text and rendered through DpuJNI.
 * Each non-empty rendered message goes to DpuManager.produceMessage, and after every batch the
 * actor advances its ring read position and reports it with DpuManager.setLogReadIndex.
 */
package com.ralvinix.dpuservice.server.frontend

import java.nio.{ByteBuffer, ByteOrder}

import scala.annotation.tailrec

import akka.actor.{Actor, Terminated}
import com.ralvinix.Longword
import com.ralvinix.dpujni.DpuJNI
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.service.DpuManager

/**
 * One token stands for one argument in a record, and decides how many bytes it consumes and how
 * they become text.
 */
sealed trait FormatToken

case object StringToken                                        extends FormatToken
/**
 * Integer tokens consume a 4-byte longword and render it with argumentToString.
 */
sealed trait IntegerFormatToken extends FormatToken{
  def argumentToString: Int => String
}
case object DecimalToken   extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => x.toString }
}
case object UnsignedToken  extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => java.lang.Integer.toUnsignedString(x) }
}
case object HexToken       extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => java.lang.Integer.toHexString(x) }
}
case object OctToken       extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => java.lang.Integer.toOctalString(x) }
}
case object BinToken       extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => java.lang.Integer.toBinaryString(x) }
}
/**
 * Renders exactly like HexToken, so a pointer argument prints as unpadded lowercase hex of 32
 * bits.
 */
case object PointerToken   extends IntegerFormatToken{
  override def argumentToString: Int => String = { x => java.lang.Integer.toHexString(x) }
}
sealed trait FloatFormatToken extends FormatToken{
  def argumentToString: Float => String
}
/**
 * Reads a 4-byte longword and reinterprets its bits as a Float, unlike FormattedFloatToken, which
 * reads an 8-byte double.
 */
case object FloatToken extends FloatFormatToken{
  override def argumentToString: Float => String = { x => x.toString }
}

/**
 * The format field holds the full printf specifier including the leading percent, for example
 * "%08lx".
 */
sealed trait SpecifierFormatToken extends FormatToken {
  def format: String
}

case class FormattedStringToken(format: String) extends SpecifierFormatToken
case class FormattedCharacterToken(format: String) extends SpecifierFormatToken
/**
 * When is64Bit is true the argument is read as an 8-byte quadword instead of a 4-byte longword.
 */
case class FormattedIntegerToken(format: String, is64Bit: Boolean) extends SpecifierFormatToken
case class FormattedUnsignedIntegerToken(format: String, is64Bit: Boolean) extends SpecifierFormatToken
case class FormattedFloatToken(format: String) extends SpecifierFormatToken

sealed trait LogManagerCommand

/**
 * limitSize is the size of the ring the data came from and is used to wrap the read index;
 * shouldTerminate stops the actor once this batch is handled.
 */
case class Interpret(data: Array[Byte], limitSize: Int, dpuId: DpuId, shouldTerminate: Boolean) extends LogManagerCommand

/**
 * readIndex is the actor's own position in the log ring and persists between Interpret messages.
 */
class Interpreter(var readIndex: Int) extends Actor {

	override def receive: Receive = {
		case Interpret(data, limitSize, dpuId, shouldTerminate) =>
			interpret(data, dpuId)
			// Wraps around the ring, e.g. readIndex 1000 plus 100 new bytes with limitSize 1024
			// gives 76.
			readIndex = (readIndex + data.length) % limitSize
			DpuManager.setLogReadIndex(dpuId.id, readIndex)
			// The batch is fully decoded and the index published before stopping, so a final batch
			// is not lost.
			if (shouldTerminate) stopMe()
		case _: Terminated =>
			stopMe()
	}

	private def stopMe(): Unit = {
		context.stop(self)
	}

	private def interpret(data: Array[Byte], dpuId: DpuId): Unit = {
		readAllNewMessages(dpuId, data, 0, data.length)
	}

	@tailrec
	private def readAllNewMessages(dpuId: DpuId, data: Array[Byte], bufferReadIndex: Int, bufferSize: Int): Unit = {
		// Each pass consumes at least one byte, because readFormatByte advances whenever readIndex
		// is below size, so this recursion always reaches bufferSize.
		if (bufferReadIndex == bufferSize) return
		val (format,  newIndex) = readFormat(data, bufferReadIndex, bufferSize)
		val (message, finalIndex) =  readMessage(data, format, newIndex, bufferSize)
		// A record whose tokens render to nothing, such as one with an empty format, is dropped
		// rather than stored as a blank message.
		if (message.nonEmpty) storeMessage(dpuId, message)
		readAllNewMessages(dpuId, data, finalIndex, bufferSize)
	}

	private def readFormat(data: Array[Byte], readIndex: Int, size: Int): (List[FormatToken], Int) = {
		readFormatByte(data, readIndex, size, Nil)
	}

	private def readMessage(data: Array[Byte], format: List[FormatToken], readIndex: Int, size: Int): (String, Int) = {
		readArgument(data, format, readIndex, size, new StringBuilder)
	}

	private def storeMessage(dpuId: DpuId, message: String): Unit = {
		DpuManager.produceMessage(dpuId.id, message)
	}

	@tailrec
	private def readFormatByte(data: Array[Byte],
	                           readIndex: Int,
	                           size: Int,
	                           currentTokens: List[FormatToken]): (List[FormatToken], Int) = {
		// A format cut off by the end of the buffer returns the tokens read so far, and the
		// argument reads that follow will see no bytes.
		if (readIndex == size) return (currentTokens, readIndex)
		val nextReadIndex = readIndex + 1
		// Every byte other than zero and a percent sign becomes exactly one token; the format
		// carries no literal text.
		data(readIndex) match {
			case 0x00 => return (currentTokens, nextReadIndex)
			case 0x25 => // Percent sign, starting a formatted token
			val (formattedToken, afterSpecifierReadIndex) = readSpecifierFormatToken(data,
			                                                                         nextReadIndex,
			                                                                         size,
			                                                                         new StringBuilder,
			                                                                         useLong = false)
				return readFormatByte(data, afterSpecifierReadIndex, size, currentTokens :+ formattedToken)
			case 0x42 => // B
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ BinToken)
			case 0x44 => // D
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ DecimalToken)
			case 0x53 => // S
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ StringToken)
			case 0x55 => // U
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ UnsignedToken)
			case 0x58 => // X
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ HexToken)
			case 0x46 => // F
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ FloatToken)
			case 0x45 => // E
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ FloatToken)
			case 0x4F => // O
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ OctToken)
			case 0x50 => // P
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ PointerToken)
			// Unrecognised type bytes still yield a token, so the argument bytes stay aligned with
			// the record.
			case _ =>
				return readFormatByte(data, nextReadIndex, size, currentTokens :+ HexToken)
		}
	}

	private def readSpecifierFormatToken(data: Array[Byte],
	                                     readIndex: Int,
	                                     size: Int,
	                                     builder: StringBuilder,
	                                     useLong: Boolean): (FormatToken, Int) = {
		// At the end of the buffer the index stays put and a 0x00 char is appended, which ends the
		// specifier.
		val nextReadIndex = if (readIndex == size) readIndex else readIndex + 1
		val currentChar = if (readIndex == size) 0x00 : Char else data(readIndex).toChar
		val updatedBuilder = builder.append(currentChar)
		// Non-letters such as flags, width, precision and dots are gathered into the specifier;
		// only a letter can end it.
		if (readIndex != size && !(('a' <= currentChar && currentChar <= 'z') || ('A' <= currentChar && currentChar <= 'Z'))) {
			return readSpecifierFormatToken(data, nextReadIndex, size, updatedBuilder, useLong)
		}
		// This is the last character of the specifier
		currentChar match {
			// The 'l' stays in the builder, so "08lx" builds the specifier "%08lx" with useLong
			// true and is read as 64 bits.
			case 'l' =>
				// Long specifier
				return readSpecifierFormatToken(data, nextReadIndex, size, updatedBuilder, useLong = true)
			// Only the 'L' is recorded in the text; unlike 'l', it does not switch the argument to
			// 64 bits.
			case 'L' =>
				// Long double specifier: ignored
				return readSpecifierFormatToken(data, nextReadIndex, size, updatedBuilder, useLong)
			case 'd' | 'i' =>
				(FormattedIntegerToken("%" + updatedBuilder.toString, useLong), nextReadIndex)
			case 'u' =>
				(FormattedUnsignedIntegerToken("%" + updatedBuilder.toString, useLong), nextReadIndex)
			// Octal and hex conversions share the integer token, and the native formatter applies
			// the letter kept in the format text.
			case 'o' | 'X' | 'x' =>
				(FormattedIntegerToken("%" + updatedBuilder.toString, useLong), nextReadIndex)
			case 'A' | 'a' | 'E' | 'e' | 'F' | 'f' | 'G' | 'g' =>
				(FormattedFloatToken("%" + updatedBuilder.toString), nextReadIndex)
			case 's' =>
				(FormattedStringToken("%" + updatedBuilder.toString), nextReadIndex)
			case 'c' =>
				(FormattedCharacterToken("%" + updatedBuilder.toString), nextReadIndex)
			// Any other letter falls back to an integer token, and so does the zero char appended
			// at the end of the buffer.
			case _ =>
				(FormattedIntegerToken("%" + updatedBuilder.toString, useLong), nextReadIndex)
		}
	}

	@tailrec
	private def readArgument(data: Array[Byte], format: List[FormatToken], readIndex: Int, size: Int, builder: StringBuilder): (String, Int) = {
		// Tokens are consumed left to right, so argument bytes must appear in the same order as
		// the type codes.
		format match {
			case head :: tail =>
				val (newArgument, newReadIndex) = fetchArgumentOfType(head, data, readIndex, size)
				readArgument(data, tail, newReadIndex, size, builder.append(newArgument))
			case Nil => (builder.toString, readIndex)
		}
	}

	private def fetchArgumentOfType(formatToken: FormatToken,
	                                data: Array[Byte],
	                                readIndex: Int,
	                                size: Int): (String, Int) = {
		// Formatted cases hand both the specifier and the decoded value to the native DpuJNI
		// formatter, while plain tokens format in Scala.
		formatToken match {
			case StringToken =>
				fetchNullTerminatedString(data, readIndex, size)
			case integerToken: IntegerFormatToken =>
				fetchLongwordAndTransform(data, readIndex, size, integerToken.argumentToString)
			case floatToken: FloatFormatToken =>
				val (lw, afterReadIndex) = fetchLongword(data, readIndex, size)
				val floatValue = java.lang.Float.intBitsToFloat(lw)
				(floatToken.argumentToString(floatValue), afterReadIndex)
			case FormattedStringToken(format) =>
				val (string, nextReadIndex) = fetchNullTerminatedString(data, readIndex, size)
				(DpuJNI.instance().utilFormatString(format, string), nextReadIndex)
			case FormattedFloatToken(format) =>
				val (value, nextReadIndex) = fetchDouble(data, readIndex, size)
				(DpuJNI.instance().utilFormatDouble(format, value), nextReadIndex)
			// The Boolean pattern chooses the width, so 64-bit tokens read 8 bytes and the others
			// read 4.
			case FormattedIntegerToken(format, true) =>
				val (value, nextReadIndex) = fetchQuadword(data, readIndex, size)
				(DpuJNI.instance().utilFormatLong(format, value), nextReadIndex)
			case FormattedUnsignedIntegerToken(format, true) =>
				val (value, nextReadIndex) = fetchQuadword(data, readIndex, size)
				(DpuJNI.instance().utilFormatLong(format, value), nextReadIndex)
			case FormattedIntegerToken(format, false) =>
				val (int, nextReadIndex) = fetchLongword(data, readIndex, size)
				(DpuJNI.instance().utilFormatInt(format, int), nextReadIndex)
			case FormattedUnsignedIntegerToken(format, false) =>
				val (int, nextReadIndex) = fetchLongword(data, readIndex, size)
				(DpuJNI.instance().utilFormatInt(format, int), nextReadIndex)
			// A character argument takes a single byte, not a padded longword.
			case FormattedCharacterToken(format) =>
				val (byte, nextReadIndex) = fetchByte(data, readIndex, size)
				(DpuJNI.instance().utilFormatChar(format, byte), nextReadIndex)
		}
	}

	private def fetchNullTerminatedString(data: Array[Byte], readIndex: Int, size: Int): (String, Int) = {
		fetchStringCharacter(data, readIndex, size, new StringBuilder)
	}

	/**
	 * Past the end of the buffer this yields a zero byte without advancing, so truncated numbers
	 * are filled with zeros.
	 */
	private def fetchByte(data: Array[Byte], readIndex: Int, size: Int): (Byte, Int) = {
		(if (readIndex == size) 0x00 : Byte else data(readIndex), if (readIndex == size) readIndex else readIndex + 1)
	}

	@tailrec
	private def fetchStringCharacter(data: Array[Byte], readIndex: Int, size: Int, builder: StringBuilder): (String, Int) = {
		// A string cut off by the end of the buffer is returned as read so far.
		if (readIndex == size) return (builder.toString, readIndex)
		val nextReadIndex = readIndex + 1
		val byte = data(readIndex)
		// The zero terminator is consumed but not included in the result.
		if (byte == 0x00) return (builder.toString, nextReadIndex)
		// Each byte is widened to a Char on its own, so multi-byte text is not decoded as one
		// character.
		fetchStringCharacter(data, nextReadIndex, size, builder.append(byte.toChar))
	}

	private def fetchLongwordAndTransform(data: Array[Byte], readIndex: Int, size: Int, transform: Int => String): (String, Int) = {
		val (value, nextReadIndex) = fetchLongword(data, readIndex, size)
		(transform(value), nextReadIndex)
	}

	/**
	 * The four bytes are taken in buffer order, and Longword.fromBytesInOrder decides how they
	 * combine.
	 */
	private def fetchLongword(data: Array[Byte], readIndex: Int, size: Int): (Int, Int) = {
		val (byte0, after0ReadIndex) = fetchByte(data, readIndex, size)
		val (byte1, after1ReadIndex) = fetchByte(data, after0ReadIndex, size)
		val (byte2, after2ReadIndex) = fetchByte(data, after1ReadIndex, size)
		val (byte3, after3ReadIndex) = fetchByte(data, after2ReadIndex, size)
		(Longword.fromBytesInOrder(Array(byte0, byte1, byte2, byte3)).toInteger, after3ReadIndex)
	}

	/**
	 * The first longword becomes the low 32 bits and the second the high 32 bits. Masking each
	 * with 0xffffffffL stops sign extension, so int0 = -1 and int1 = 0 give 4294967295.
	 */
	private def fetchQuadword(data: Array[Byte], readIndex: Int, size: Int): (Long, Int) = {
		val (int0, after0ReadIndex) = fetchLongword(data, readIndex, size)
		val (int1, after1ReadIndex) = fetchLongword(data, after0ReadIndex, size)
		(((int0 & 0xffffffffL) | (int1 & 0xffffffffL) << 32), after1ReadIndex)
	}

	/**
	 * Unlike fetchLongword, the byte order is fixed here as little-endian by ByteBuffer.
	 */
	private def fetchDouble(data: Array[Byte], readIndex: Int, size: Int): (Double, Int) = {
		val (byte0, after0ReadIndex) = fetchByte(data, readIndex, size)
		val (byte1, after1ReadIndex) = fetchByte(data, after0ReadIndex, size)
		val (byte2, after2ReadIndex) = fetchByte(data, after1ReadIndex, size)
		val (byte3, after3ReadIndex) = fetchByte(data, after2ReadIndex, size)
		val (byte4, after4ReadIndex) = fetchByte(data, after3ReadIndex, size)
		val (byte5, after5ReadIndex) = fetchByte(data, after4ReadIndex, size)
		val (byte6, after6ReadIndex) = fetchByte(data, after5ReadIndex, size)
		val (byte7, after7ReadIndex) = fetchByte(data, after6ReadIndex, size)
		val byteArray = Array(byte0, byte1, byte2, byte3, byte4, byte5, byte6, byte7)
		(ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getDouble, after7ReadIndex)
	}
}
