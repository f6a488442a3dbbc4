/*
 * Stand-in for the maker's com.ralvinix.debugger.api library (not served by any registry), written
 * from the project's callers: the reader behind DebugInfoAPI.getFrom, which turns the .debug_*
 * sections into the project's DebugInformation.
 *
 * Reads the DWARF 2-4 subset that gcc writes for C at -O0 (32-bit DWARF only): .debug_info,
 * .debug_abbrev, .debug_str, .debug_line and .debug_loc. Section names are taken with or without
 * their leading dot.
 *
 * Conventions:
 * - Memory (shared with the ELF-loader and device stand-ins): code addresses >= 0x80000000 are
 *   IRAM and become instruction indexes (vaddr - 0x80000000) / 8; data addresses < 0x08000000 are
 *   WRAM byte addresses, kept as they are (Address(at)); MRAM (0x08000000 until 0x80000000) has
 *   no Location, so a variable there gets NoLocationAvailable. Code below 0x80000000 (sections
 *   the linker dropped) is ignored.
 * - Instruction ranges are inclusive: [index(low_pc), index(high_pc - 1)].
 * - Types are keyed by InfoCode(offset of their DIE in .debug_info); Members are types in the
 *   same map. InfoCode(-1) is void: a BasicType "void" of size 0, present when a type refers to it.
 *   Sizes are in bits; a bit-field's offsetInBits counts from its container's MSB (DW_AT_bit_offset).
 * - FileIds number the distinct paths of all line tables from FileId.first, in order of
 *   appearance; DW_AT_decl_file goes through its unit's file list.
 * - Locations: DW_OP_addr -> Address, DW_OP_reg/regx -> Register, DW_OP_breg/bregx ->
 *   RegisterBasedAddress, DW_OP_fbreg -> StackEntry (the frame base gcc writes is
 *   DW_OP_call_frame_cfa), DW_OP_lit/const* and DW_AT_const_value -> Constant (little-endian),
 *   TLS push -> ThreadLocalStorage, several operations -> SequencedLocation (pieces dropped),
 *   location lists -> ScopedLocation. Any other operation gives NoLocationAvailable.
 */
package com.ralvinix.debugger.api

import java.nio.charset.StandardCharsets.UTF_8

import com.ralvinix.dpuservice.commons.entity.debugger._

import scala.collection.mutable

private[api] object DwarfReader {
  private val CodeBase = 0x80000000L
  private val MramBase = 0x08000000L
  private val Void = InfoCode(-1)
  private def index(address: Long) = InstructionAddress(((address - CodeBase) >> 3).toInt)

  private case class Addr(value: Long)
  private case class Ref(offset: Long)
  private case class SecOffset(value: Long)
  private case class Die(offset: Int, tag: Int, attrs: Map[Int, Any], children: List[Die])
  private case class Abbrev(tag: Int, hasChildren: Boolean, specs: List[(Int, Int)])
  private class Fail(message: String) extends RuntimeException(message)

  private class Cursor(val b: Array[Byte], var pos: Int, addrSize: Int = 4) {
    def u8: Int = { val v = b(pos) & 0xff; pos += 1; v }
    def un(n: Int): Long = (0 until n).foldLeft(0L)((v, i) => v | (u8.toLong << (8 * i)))
    def addr: Long = un(addrSize)
    def uleb: Long = { var r = 0L; var s = 0; var x = 0x80; while ((x & 0x80) != 0) { x = u8; r |= (x & 0x7fL) << s; s += 7 }; r }
    def sleb: Long = {
      var r = 0L; var s = 0; var x = 0x80
      while ((x & 0x80) != 0) { x = u8; r |= (x & 0x7fL) << s; s += 7 }
      if (s < 64 && (x & 0x40) != 0) r | (-1L << s) else r
    }
    def cstr: String = { val start = pos; while (b(pos) != 0) pos += 1; pos += 1; new String(b, start, pos - 1 - start, UTF_8) }
    def bytes(n: Int): Array[Byte] = { val r = b.slice(pos, pos + n); pos += n; r }
  }

  private def signExtend(v: Long, bytes: Int) = (v << (64 - 8 * bytes)) >> (64 - 8 * bytes)
  private def littleEndian(v: Long): Array[Byte] =
    (0 until (if (v.isValidInt) 4 else 8)).map(i => (v >> (8 * i)).toByte).toArray

  // DW_TAG_*
  private final val TArray = 0x01; private final val TEnum = 0x04; private final val TParam = 0x05
  private final val TBlock = 0x0b; private final val TMember = 0x0d; private final val TPointer = 0x0f
  private final val TReference = 0x10; private final val TStruct = 0x13; private final val TSubroutine = 0x15
  private final val TTypedef = 0x16; private final val TUnion = 0x17; private final val TSubrange = 0x21
  private final val TBase = 0x24; private final val TConst = 0x26; private final val TEnumerator = 0x28
  private final val TFunction = 0x2e; private final val TVariable = 0x34; private final val TVolatile = 0x35
  private final val TRestrict = 0x37; private final val TUnspecified = 0x3b; private final val TAtomic = 0x47
  // DW_AT_*
  private final val ALocation = 0x02; private final val AName = 0x03; private final val AByteSize = 0x0b
  private final val ABitOffset = 0x0c; private final val ABitSize = 0x0d; private final val AStmtList = 0x10
  private final val ALowPc = 0x11; private final val AHighPc = 0x12; private final val ACompDir = 0x1b
  private final val AConstValue = 0x1c; private final val AOptional = 0x21; private final val AStartScope = 0x2c
  private final val AUpperBound = 0x2f; private final val AOrigin = 0x31; private final val ACount = 0x37
  private final val AMemberLocation = 0x38; private final val ADeclFile = 0x3a; private final val ADeclLine = 0x3b
  private final val ADeclaration = 0x3c; private final val AExternal = 0x3f; private final val ASpecification = 0x47
  private final val AType = 0x49; private final val AVariableParameter = 0x4b; private final val ADataBitOffset = 0x6b

  def read(sections: Seq[(String, Seq[Byte])]): DebugInformation = {
    val section = sections.map { case (name, bytes) => name.stripPrefix(".") -> bytes.toArray }.toMap.withDefaultValue(Array[Byte]())
    val (info, abbrev, str, line, loc) =
      (section("debug_info"), section("debug_abbrev"), section("debug_str"), section("debug_line"), section("debug_loc"))
    val fileIds = mutable.LinkedHashMap[String, Int]()
    val scopes = mutable.Map[InstructionRange, Scope]()
    val globals = mutable.ListBuffer[Variable]()
    val types = mutable.Map[InfoCode, Type]()
    val rows = mutable.ListBuffer[SourceLocation]()
    val units = mutable.ListBuffer[(Die, Int)]()
    val dies = mutable.Map[Int, Die]()

    def abbrevsAt(offset: Int): Map[Long, Abbrev] = {
      val c = new Cursor(abbrev, offset)
      Iterator.continually(c.uleb).takeWhile(_ != 0).map { code =>
        val tag = c.uleb.toInt
        val hasChildren = c.u8 != 0
        code -> Abbrev(tag, hasChildren, Iterator.continually((c.uleb.toInt, c.uleb.toInt)).takeWhile(_ != ((0, 0))).toList)
      }.toMap
    }

    // .debug_info: one unit after the other, each a tree of DIEs
    var unitOffset = 0
    while (unitOffset < info.length) {
      val header = new Cursor(info, unitOffset)
      val length = header.un(4)
      if (length >= 0xfffffff0L) throw new Fail("64-bit DWARF is not supported")
      val end = header.pos + length.toInt
      val version = header.un(2).toInt
      if (version < 2 || version > 4) throw new Fail(s"DWARF version $version is not supported")
      val abbrevs = abbrevsAt(header.un(4).toInt)
      val addrSize = header.u8
      val c = new Cursor(info, header.pos, addrSize)
      val base = unitOffset
      def value(form: Int): Any = form match {
        case 0x01 => Addr(c.addr)
        case 0x03 => c.bytes(c.un(2).toInt)
        case 0x04 => c.bytes(c.un(4).toInt)
        case 0x09 | 0x18 => c.bytes(c.uleb.toInt)
        case 0x0a => c.bytes(c.u8)
        case 0x0b => c.un(1)
        case 0x05 => c.un(2)
        case 0x06 => c.un(4)
        case 0x07 | 0x20 => c.un(8)
        case 0x0d => c.sleb
        case 0x0f => c.uleb
        case 0x08 => c.cstr
        case 0x0e => new Cursor(str, c.un(4).toInt).cstr
        case 0x0c => c.u8 != 0
        case 0x19 => true
        case 0x10 => Ref(if (version == 2) c.addr else c.un(4))
        case 0x11 => Ref(base + c.un(1))
        case 0x12 => Ref(base + c.un(2))
        case 0x13 => Ref(base + c.un(4))
        case 0x14 => Ref(base + c.un(8))
        case 0x15 => Ref(base + c.uleb)
        case 0x17 => SecOffset(c.un(4))
        case 0x16 => value(c.uleb.toInt)
        case other => throw new Fail(s"DWARF form 0x${other.toHexString} is not supported")
      }
      def readDies(): List[Die] = {
        val result = mutable.ListBuffer[Die]()
        var more = true
        while (more && c.pos < end) {
          val offset = c.pos
          val code = c.uleb
          if (code == 0) more = false
          else {
            val a = abbrevs.getOrElse(code, throw new Fail(s"unknown abbreviation $code at 0x${offset.toHexString}"))
            val attrs = a.specs.map { case (at, form) => at -> value(form) }.toMap
            val die = Die(offset, a.tag, attrs, if (a.hasChildren) readDies() else Nil)
            dies(offset) = die
            result += die
          }
        }
        result.toList
      }
      readDies().foreach(die => units += ((die, addrSize)))
      unitOffset = end
    }

    def ref(d: Die, at: Int): Option[Die] = d.attrs.get(at).collect { case Ref(o) => dies.get(o.toInt) }.flatten
    // An attribute of the DIE, or of the DIE it completes (specification, abstract origin)
    def attr(d: Die, at: Int): Option[Any] =
      d.attrs.get(at).orElse(ref(d, ASpecification).orElse(ref(d, AOrigin)).flatMap(attr(_, at)))
    def num(d: Die, at: Int) = attr(d, at).collect { case n: Long => n }
    def name(d: Die) = attr(d, AName).collect { case s: String => s }
    def flag(d: Die, at: Int) = attr(d, at).contains(true)
    def typeCode(d: Die) = attr(d, AType).collect { case Ref(o) => InfoCode(o.toInt) }
    def byteSize(d: Die): Option[Long] = num(d, AByteSize).orElse(ref(d, AType).flatMap(byteSize))
    def lowPc(d: Die) = d.attrs.get(ALowPc).collect { case Addr(a) => a }
    def pcRange(d: Die): Option[InstructionRange] = for {
      low <- lowPc(d)
      high <- d.attrs.get(AHighPc).collect { case Addr(a) => a; case n: Long => low + n }
      if low >= CodeBase && high > low
    } yield InstructionRange(index(low), index(high - 1))

    def expression(bytes: Array[Byte], addrSize: Int): GlobalLocation = {
      val c = new Cursor(bytes, 0, addrSize)
      val ops = mutable.ListBuffer[SimpleLocation]()
      while (c.pos < bytes.length) c.u8 match {
        case 0x03 => val a = c.addr; if (a < MramBase) ops += Address(a.toInt) else return NoLocationAvailable
        case op if op >= 0x08 && op <= 0x0f =>
          val n = 1 << ((op - 0x08) / 2)
          val v = c.un(n)
          ops += Constant(littleEndian(if ((op & 1) == 1) signExtend(v, n) else v))
        case 0x10 => ops += Constant(littleEndian(c.uleb))
        case 0x11 => ops += Constant(littleEndian(c.sleb))
        case op if op >= 0x30 && op <= 0x4f => ops += Constant(littleEndian(op - 0x30))
        case op if op >= 0x50 && op <= 0x6f => ops += Register(op - 0x50)
        case op if op >= 0x70 && op <= 0x8f => ops += RegisterBasedAddress(op - 0x70, c.sleb.toInt)
        case 0x90 => ops += Register(c.uleb.toInt)
        case 0x91 => ops += StackEntry(c.sleb.toInt)
        case 0x92 => val r = c.uleb.toInt; ops += RegisterBasedAddress(r, c.sleb.toInt)
        case 0x93 => c.uleb // DW_OP_piece
        case 0x9f => // DW_OP_stack_value
        case 0x9b | 0xe0 => ops += ThreadLocalStorage
        case _ => return NoLocationAvailable
      }
      ops.toList match {
        case Nil => NoLocationAvailable
        case single :: Nil => single
        case several => SequencedLocation(several)
      }
    }

    def locationList(offset: Long, base: Long, addrSize: Int): Location = {
      val c = new Cursor(loc, offset.toInt, addrSize)
      val allOnes = if (addrSize == 8) -1L else (1L << (8 * addrSize)) - 1
      var unitBase = base
      val ranges = mutable.ListBuffer[(InstructionRange, GlobalLocation)]()
      var more = true
      while (more) {
        val (start, end) = (c.addr, c.addr)
        if (start == 0 && end == 0) more = false
        else if (start == allOnes) unitBase = end
        else {
          val expr = c.bytes(c.un(2).toInt)
          if (end > start && unitBase + start >= CodeBase)
            ranges += InstructionRange(index(unitBase + start), index(unitBase + end - 1)) -> expression(expr, addrSize)
        }
      }
      ScopedLocation(ranges.toMap)
    }

    for ((unit, addrSize) <- units) {
      val compDir = attr(unit, ACompDir).collect { case s: String => s }.getOrElse("")
      val unitBase = lowPc(unit).getOrElse(0L)

      // .debug_line: file list and line rows of this unit
      val unitFiles = mutable.ArrayBuffer[Int]()
      unit.attrs.get(AStmtList).collect { case SecOffset(o) => o; case o: Long => o }.foreach { offset =>
        val c = new Cursor(line, offset.toInt, addrSize)
        val end = c.un(4).toInt + c.pos
        val version = c.un(2)
        val headerLength = c.un(4).toInt
        val program = c.pos + headerLength
        val minLength = c.u8
        if (version >= 4) c.u8
        val defaultIsStmt = c.u8 != 0
        val lineBase = c.u8.toByte.toInt
        val lineRange = c.u8
        val opcodeBase = c.u8
        val opcodeLengths = (1 until opcodeBase).map(_ => c.u8)
        val dirs = Iterator.continually(c.cstr).takeWhile(_.nonEmpty).toVector
        def addFile(): Unit = {
          val file = c.cstr
          val dir = c.uleb.toInt
          c.uleb; c.uleb
          val d = if (dir == 0) compDir else dirs(dir - 1)
          val path = if (file.startsWith("/") || d.isEmpty) file else d + "/" + file
          unitFiles += fileIds.getOrElseUpdate(path, FileId.firstFileId + fileIds.size)
        }
        while (c.b(c.pos) != 0) addFile()
        c.pos = program
        var (address, file, lineNo, column, isStmt, isa, discriminator) = (0L, 1, 1, 0, defaultIsStmt, 0, 0)
        var (basicBlock, prologueEnd, epilogueBegin) = (false, false, false)
        def row(endSequence: Boolean): Unit = {
          if (address >= CodeBase)
            rows += SourceLocation(FileId(unitFiles.lift(file - 1).getOrElse(FileId.undefined.id)), LineNumber(lineNo),
              ColumnNumber(column), index(address), basicBlock, endSequence, prologueEnd, epilogueBegin, isStmt, isa, discriminator)
          basicBlock = false; prologueEnd = false; epilogueBegin = false; discriminator = 0
        }
        while (c.pos < end) c.u8 match {
          case op if op >= opcodeBase =>
            address += (op - opcodeBase) / lineRange * minLength
            lineNo += lineBase + (op - opcodeBase) % lineRange
            row(endSequence = false)
          case 0 =>
            val length = c.uleb.toInt
            val next = c.pos + length
            c.u8 match {
              case 1 => row(endSequence = true); address = 0; file = 1; lineNo = 1; column = 0; isStmt = defaultIsStmt; isa = 0
              case 2 => address = c.un(length - 1)
              case 3 => addFile()
              case 4 => discriminator = c.uleb.toInt
              case _ =>
            }
            c.pos = next
          case 1 => row(endSequence = false)
          case 2 => address += c.uleb * minLength
          case 3 => lineNo += c.sleb.toInt
          case 4 => file = c.uleb.toInt
          case 5 => column = c.uleb.toInt
          case 6 => isStmt = !isStmt
          case 7 => basicBlock = true
          case 8 => address += (255 - opcodeBase) / lineRange * minLength
          case 9 => address += c.un(2)
          case 10 => prologueEnd = true
          case 11 => epilogueBegin = true
          case 12 => isa = c.uleb.toInt
          case op => (1 to opcodeLengths(op - 1)).foreach(_ => c.uleb)
        }
      }

      def declaration(d: Die): Declaration = (num(d, ADeclFile), num(d, ADeclLine)) match {
        case (Some(f), Some(l)) => FileDeclaration(unitFiles.lift(f.toInt - 1).getOrElse(FileId.undefined.id), l.toInt)
        case _ => NoDeclarationAvailable
      }

      def typeOf(d: Die): Option[Type] = {
        val code = InfoCode(d.offset)
        val n = name(d).getOrElse("")
        val decl = declaration(d)
        val bits = num(d, AByteSize).map(_.toInt * 8)
        def referenced = typeCode(d).getOrElse(Void)
        def modified(prefix: String, suffix: String, size: Option[Int]) = ModifiedType(code, None, prefix, suffix, decl, size, referenced)
        def children(tag: Int) = d.children.filter(_.tag == tag)
        Some(d.tag).collect {
          case TBase => BasicType(code, n, decl, bits.getOrElse(0))
          case TUnspecified => BasicType(code, name(d).getOrElse("void"), decl, 0)
          case TTypedef => TypedefType(code, n, decl, referenced)
          case TPointer => modified("", "*", bits.orElse(Some(32)))
          case TReference => modified("", "&", bits.orElse(Some(32)))
          case TConst => modified("const ", "", None)
          case TVolatile => modified("volatile ", "", None)
          case TAtomic => modified("_Atomic ", "", None)
          case TRestrict => modified("", " restrict", None)
          case TArray => ArrayType(code, name(d), decl, bits, referenced, children(TSubrange).map(s =>
            Dimension(num(s, ACount).orElse(num(s, AUpperBound).map(_ + 1)).getOrElse(0L).toInt)))
          case TStruct => StructureType(code, n, decl, bits.getOrElse(0), children(TMember).map(m => InfoCode(m.offset)))
          case TUnion => UnionType(code, n, decl, bits.getOrElse(0), children(TMember).map(m => InfoCode(m.offset)))
          case TEnum => EnumerationType(code, n, decl, bits.getOrElse(32), children(TEnumerator).map { e =>
            val v = num(e, AConstValue).getOrElse(0L).toInt
            v -> Enumerator(name(e).getOrElse(""), v)
          }.toMap)
          case TSubroutine => Subroutine(code, n, decl, typeCode(d))
          case TMember =>
            val width = num(d, ABitSize).map(_.toInt)
            val byteOffset = attr(d, AMemberLocation).collect {
              case o: Long => o
              case b: Array[Byte] if b.nonEmpty && (b(0) & 0xff) == 0x23 => new Cursor(b, 1).uleb // DW_OP_plus_uconst
            }.getOrElse(0L)
            val (location, offsetInBits) = (num(d, ADataBitOffset), width) match {
              case (Some(dataBitOffset), Some(w)) => // DWARF 4 style: convert to container-relative, MSB-based
                val container = byteSize(d).getOrElse(4L) * 8
                val start = dataBitOffset / container * container / 8
                (start, container - (dataBitOffset - start * 8) - w)
              case _ => (byteOffset, num(d, ABitOffset).getOrElse(0L))
            }
            Member(code, n, decl, location.toInt, offsetInBits.toInt, width, referenced)
        }
      }

      def location(d: Die): Location = attr(d, ALocation) match {
        case Some(b: Array[Byte]) => expression(b, addrSize)
        case Some(SecOffset(o)) => locationList(o, unitBase, addrSize)
        case Some(o: Long) => locationList(o, unitBase, addrSize)
        case _ => attr(d, AConstValue) match {
          case Some(v: Long) => Constant(littleEndian(v))
          case Some(b: Array[Byte]) => Constant(b)
          case _ => NoLocationAvailable
        }
      }

      def all(d: Die): List[Die] = d :: d.children.flatMap(all)
      all(unit).foreach(d => typeOf(d).foreach(t => types(t.code) = t))
      val void = BasicType(Void, "void", NoDeclarationAvailable, 0)

      def data(d: Die, local: Boolean): Option[DataObject] =
        if ((d.tag != TVariable && d.tag != TParam) || d.attrs.get(ADeclaration).contains(true)) None
        else {
          val (n, decl, loc, t) = (name(d).getOrElse(""), declaration(d), location(d), typeCode(d).flatMap(types.get).getOrElse(void))
          Some(
            if (d.tag == TParam) Parameter(n, decl, loc, t, LittleEndian, flag(d, AVariableParameter), flag(d, AOptional))
            else if (local) LocalVariable(n, decl, loc, t, LittleEndian, flag(d, AExternal), num(d, AStartScope).fold(0)(o => (o / 8).toInt))
            else GlobalVariable(n, decl, loc, t, LittleEndian, flag(d, AExternal)))
        }
      // Data of a scope, with that of its nested blocks that have no address range
      def scopeData(d: Die): List[DataObject] =
        d.children.flatMap(data(_, local = true)) ++ d.children.filter(c => c.tag == TBlock && pcRange(c).isEmpty).flatMap(scopeData)
      def scopesIn(d: Die): List[(InstructionRange, Scope)] = d.children.filter(c => c.tag == TFunction || c.tag == TBlock).flatMap { c =>
        pcRange(c) match {
          case Some(range) =>
            val function = c.tag == TFunction
            List(range -> Scope(if (function) Some(name(c).getOrElse("")) else None, scopeData(c), scopesIn(c).toMap,
              if (function) declaration(c) else NoDeclarationAvailable))
          case None => if (c.tag == TBlock) scopesIn(c) else Nil
        }
      }
      scopes ++= scopesIn(unit)
      globals ++= unit.children.flatMap(data(_, local = false)).collect { case v: Variable => v }
    }

    val referencesVoid = types.values.exists {
      case t: TypedefType => t.referencedType == Void
      case t: ModifiedType => t.referencedType == Void
      case _ => false
    }
    if (referencesVoid) types(Void) = BasicType(Void, "void", NoDeclarationAvailable, 0)
    DebugInformation(scopes.toMap, globals.toList, types.toMap,
      SourceLineInformation(fileIds.map { case (path, id) => FileId(id) -> path }.toMap, rows.toList))
  }
}
