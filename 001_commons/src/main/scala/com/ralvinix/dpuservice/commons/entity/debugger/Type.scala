/*
 * Describes debug type information and turns raw memory bytes into readable text: each Type gives
 * a name, details, a size in bits and a formatted value. Types point to each other through
 * InfoCode keys, and every method takes the whole type map so it can follow those keys through
 * typedefs, modifiers, array elements and struct members until it reaches a type that needs no
 * lookup. Format implementations turn bit sizes into byte counts by dividing by Byte.SIZE. A code
 * missing from the map makes the lookup throw NoSuchElementException.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

import java.nio.{ByteBuffer, ByteOrder}
import java.util.StringJoiner

import scala.collection.JavaConverters._

trait Type {
  def code: InfoCode

  /**
   * Each Java overload builds a new immutable Scala map on every call, wrapping each Integer key
   * in a new InfoCode, then calls the Scala overload of the same name.
   */
  def name(types: java.util.Map[Integer, Type]): String = name(types.asScala.toMap.map(e => (new InfoCode(e._1), e._2)))

  def name(types: Map[InfoCode, Type]): String

  def declaration: Declaration

  /**
   * The result is in bits; callers divide it by Byte.SIZE to get the number of bytes to read.
   */
  def size(types: Map[InfoCode, Type]): Int

  def details(types: java.util.Map[Integer, Type]): String = details(types.asScala.toMap.map(e => (new InfoCode(e._1), e._2)))

  def details(types: Map[InfoCode, Type]): String

  def format(value: Array[Byte], types: java.util.Map[Integer, Type]): String = format(value, types.asScala.toMap.map(e => (new InfoCode(e._1), e._2)))

  def format(value: Array[Byte], types: Map[InfoCode, Type]): String
}

case class BasicType(code: InfoCode, name: String, declaration: Declaration, size: Int) extends Type {
  /**
   * The foldLeft puts each byte in front of the text built so far, so little-endian input prints
   * most significant byte first. For example, size 16 and bytes 34 12 give "0x1234".
   */
  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    "0x" + value.take(size / java.lang.Byte.SIZE).foldLeft("") { (res, b) => "%02x".format(b & 0xff) + res }

  override def name(types: Map[InfoCode, Type]): String = name

  override def details(types: Map[InfoCode, Type]): String = ""

  override def size(types: Map[InfoCode, Type]): Int = size
}

case class TypedefType(code: InfoCode, name: String, declaration: Declaration, referencedType: InfoCode) extends Type {
  override def name(types: Map[InfoCode, Type]): String = name

  /**
   * A typedef keeps its own name but takes details, size and formatting from the type it refers
   * to.
   */
  override def details(types: Map[InfoCode, Type]): String = types(referencedType).details(types)

  override def size(types: Map[InfoCode, Type]): Int = types(referencedType).size(types)

  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String = types(referencedType).format(value, types)
}

case class ModifiedType(code: InfoCode,
                        specifiedName: Option[String],
                        prefix: String,
                        suffix: String,
                        declaration: Declaration,
                        specifiedSize: Option[Int],
                        referencedType: InfoCode) extends Type {
  /**
   * Uses the resolved size, so a ModifiedType with no size of its own reads as many bytes as its
   * referenced type.
   */
  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    "0x" + value.take(size(types) / java.lang.Byte.SIZE).foldLeft("") { (res, b) => "%02x".format(b & 0xff) + res }

  private def baseTypeName(types: Map[InfoCode, Type]): String = types(referencedType).name(types)
  /**
   * An explicit name wins. A modified subroutine keeps the subroutine's "ret (*)()" form with no
   * prefix or suffix. Otherwise, for example, prefix "const " and base "int" give "const int".
   */
  override def name(types: Map[InfoCode, Type]): String = specifiedName match {
    case Some(spec) => spec
    case None => types(referencedType) match {
      case s: Subroutine => s.name(types)
      case _ => prefix + this.baseTypeName(types) + suffix
    }
  }

  override def details(types: Map[InfoCode, Type]): String = types(referencedType).details(types)

  override def size(types: Map[InfoCode, Type]): Int = specifiedSize match {
    case Some(spec) => spec
    case None => types(referencedType).size(types)
  }
}

case class ArrayType(code: InfoCode,
                     name: Option[String],
                     declaration: Declaration,
                     size: Option[Int],
                     elementType: InfoCode,
                     dimensions: Seq[Dimension]) extends Type {

  /**
   * With a total size, the count is size divided by element size: 64 bits of 32-bit elements gives
   * 2. Without one, it multiplies the dimension sizes, and an empty dimension list gives 1.
   */
  def nbOfElements(types: Map[InfoCode, Type]) = size match {
    case Some(size) => size / this.elementSize(types)
    case None => dimensions.foldLeft(1)( _ * _.size )
  }

  /**
   * The fold carries the joiner and a byte index. Each step formats the next elementSize / 8 bytes
   * with the element type and moves the index forward. Two 16-bit elements from bytes 01 00 02 00
   * give "[0x0001, 0x0002]".
   */
  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    (0 until nbOfElements(types)).foldLeft(new StringJoiner(", ", "[", "]"), 0)((result, _) => {
      val (joiner : StringJoiner, valueIndex : Int) = result
      (
        joiner.add(types(elementType).format(value.slice(valueIndex, valueIndex + elementSize(types) / java.lang.Byte.SIZE), types)),
        valueIndex + elementSize(types) / java.lang.Byte.SIZE
      )
    })._1.toString

  private def elementSize(types: Map[InfoCode, Type]) = types(elementType).size(types)

  /**
   * Adds one bracket pair per dimension, so sizes 2 and 3 give "[2][3]".
   */
  private def dimensionInfo: String =
    dimensions.foldLeft(new StringBuilder(dimensions.length * 4))((builder, dimension) => builder.append("[" + dimension.size + "]")).toString

  override def name(types: Map[InfoCode, Type]): String = name match {
    case Some(specifiedName) => specifiedName
    case None => types(elementType).name(types) + this.dimensionInfo
  }

  override def details(types: Map[InfoCode, Type]): String = ""

  /**
   * Without an explicit size, the size is the element count times the element size, both in bits.
   */
  override def size(types: Map[InfoCode, Type]): Int = size.getOrElse(nbOfElements(types) * elementSize(types))
}

sealed trait StructOrUnionType extends Type {
  def name: String
  def size: Int
  def prefix: String
  def members: Seq[InfoCode]
  /**
   * Only entries that resolve to Member are kept; other types listed under members are dropped.
   */
  def getMembers(types: Map[InfoCode, Type]) : Seq[Member] = members.map(types(_)).collect{ case m: Member => m }

  /**
   * Every member gets the whole value buffer, because each Member finds its own bytes through its
   * location. The result looks like "{int x = 0x01; int y = 0x02}".
   */
  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    members.foldLeft(new StringJoiner("; ", "{", "}"))((joiner, member) => joiner.add(types(member).format(value, types))).toString

  override def name(types: Map[InfoCode, Type]): String = prefix + " " + name

  /**
   * Member.name returns the member's type name, so this lists member types rather than member
   * names.
   */
  override def details(types: Map[InfoCode, Type]): String =
    members.foldLeft(new StringJoiner(";\n\t", "{\n\t", "}"))((joiner, member) => joiner.add(types(member).name(types))).toString

  /**
   * Size comes straight from the constructor and is not computed from the members.
   */
  override def size(types: Map[InfoCode, Type]): Int = size
}

case class StructureType(code: InfoCode, name: String, declaration: Declaration, size: Int, members: Seq[InfoCode]) extends StructOrUnionType {
  override val prefix: String = "struct"
}

case class UnionType(code: InfoCode, name: String, declaration: Declaration, size: Int, members: Seq[InfoCode]) extends StructOrUnionType {
  override val prefix: String = "union"
}

case class EnumerationType(code: InfoCode, name: String, declaration: Declaration, size: Int, enumerators: Map[Int, Enumerator]) extends Type {

  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String = {
    // ByteBuffer.allocate fills with zeros, so a value shorter than four bytes reads as if
    // zero-padded. Bytes beyond the fourth are ignored, and the bytes are read as little-endian.
    val integer = ByteBuffer.allocate(java.lang.Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).put(value.take(java.lang.Integer.BYTES)).getInt(0)
    enumerators.get(integer) match {
      case Some(enumerator) => enumerator.name + " (" + enumerator.code + ")"
      case None => integer + " (no associated name)"
    }
  }

  override def name(types: Map[InfoCode, Type]): String = "enum " + name

  /**
   * Enumerator names are listed in ascending code order, for example "{RED, GREEN}".
   */
  override def details(types: Map[InfoCode, Type]): String =
    enumerators.values.toList
      .sortBy(_.code)
      .foldLeft(new StringJoiner(", ", "{", "}"))((joiner, enumerator) => joiner.add(enumerator.name))
      .toString

  override def size(types: Map[InfoCode, Type]): Int = size
}

case class Member(code: InfoCode,
                  name: String,
                  declaration: Declaration,
                  location: Int,
                  offsetInBits: Int,
                  specificSizeInBits: Option[Int],
                  memberType: InfoCode) extends Type {

  /**
   * Output has the form "type name = value". The member's bits are cut out of the full buffer
   * before the member type formats them.
   */
  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    types(memberType).name(types) + " " + name + " = " + types(memberType)
      .format(resizeValue(value, location, offsetInBits, types(memberType).size(types), specificSizeInBits, types), types)

  /**
   * A bit-field width overrides the declared type's size.
   */
  override def size(types: Map[InfoCode, Type]): Int = specificSizeInBits.getOrElse(types(memberType).size(types))

  override def name(types: Map[InfoCode, Type]): String = types(memberType).name(types)

  override def details(types: Map[InfoCode, Type]): String = types(memberType).details(types)

  // Reads the little-endian bytes, shifts the member to the low bits and masks bit fields to their width
  private def resizeValue(value: Array[Byte], location: Int, offsetInBits: Int, containerSizeInBytes: Int, specificSizeInBits: Option[Int], types: Map[InfoCode, Type]) = {
    // BigInt(1, value.reverse) reads the little-endian bytes as one unsigned big-endian number, so
    // a set top bit stays a value bit and location * 8 drops whole bytes below the member. A bit field also drops (container bits - offsetInBits
    // - width) more bits, so offsetInBits counts from the container's most significant bit. For
    // example, location 2, 32-bit container, offset 3, width 5 gives a shift of 16 + 24 = 40.
    val shiftedValue = BigInt(1, value.reverse) >> (location * java.lang.Byte.SIZE + specificSizeInBits.fold(0)(size => types(memberType).size(types) - offsetInBits - size))
    // When there is no bit-field width, the bits above the member stay, and the type's formatter
    // cuts them off by reading only its own size. The big-endian toByteArray result is reversed
    // back to little-endian, so an added sign byte ends up last and is never read.
    specificSizeInBits.fold(shiftedValue)(size => shiftedValue & ((1 << size) - 1)).toByteArray.reverse.padTo(containerSizeInBytes, 0.asInstanceOf[Byte])
  }
}

case class Enumerator(name: String, code: Int)

case class Subroutine(code: InfoCode, name: String, declaration: Declaration, returnType: Option[InfoCode]) extends Type {
  /**
   * A missing return type shows as "void", so both cases give a pointer-to-function spelling such
   * as "int (*)()".
   */
  override def name(types: Map[InfoCode, Type]): String = returnType.fold("void")(types(_).name(types)) + " (*)()"

  override def details(types: Map[InfoCode, Type]): String = ""

  override def format(value: Array[Byte], types: Map[InfoCode, Type]): String =
    "0x" + value.take(size(types) / java.lang.Byte.SIZE).foldLeft("") { (res, b) => "%02x".format(b & 0xff) + res }

  /**
   * Fixed at 32 bits, so format always prints the first four bytes as hex.
   */
  private val pointerSize = 32
  override def size(types: Map[InfoCode, Type]): Int = pointerSize
}
