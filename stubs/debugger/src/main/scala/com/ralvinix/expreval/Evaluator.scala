/*
 * Stand-in for the maker's com.ralvinix.expreval library (not served by any registry), written
 * from the project's callers (003_server's DebugVariableService and DebuggerReferenceDictionary):
 * evaluates C integer expressions to an Int.
 *
 * Supported: decimal, hex, octal and character literals (u/l suffixes ignored); identifiers,
 * resolved through the dictionary (when caseSensitive is false, a name not found as written is
 * tried in lower then upper case); parentheses; unary - + ! ~ *; a[i], s.f, p->f; the binary
 * operators * / % + - << >> < <= > >= == != & ^ | && || with C precedence and left
 * associativity. Arithmetic is 32-bit signed (>> is arithmetic); comparisons and logic give 0 or
 * 1; && and || short-circuit; pointer + and - scale by the pointee size. Values are little-endian
 * bytes; scalars narrower than 32 bits are zero-extended, wider ones truncated to their low 32
 * bits; pointers are 32 bits. Memory is asked of the dictionary from the word-aligned address
 * below the one wanted (as the project's dictionary answers), then trimmed.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data.ReferenceDictionary.DictionaryResult
import com.ralvinix.expreval.data._
import scalaz.{-\/, \/, \/-}

import scala.util.parsing.combinator.RegexParsers

case class EvaluatorError(getCause: String)

case class EvaluatorConfiguration(caseSensitive: Boolean, dictionary: Option[ReferenceDictionary])

object Evaluator {
  private sealed trait Expr
  private case class Num(value: Int) extends Expr
  private case class Id(name: String) extends Expr
  private case class Unary(op: String, operand: Expr) extends Expr
  private case class Binary(op: String, left: Expr, right: Expr) extends Expr
  private case class Index(array: Expr, index: Expr) extends Expr
  private case class Field(struct: Expr, name: String, throughPointer: Boolean) extends Expr

  private object Parser extends RegexParsers {
    // loosest first
    private val levels = List(List("""\|\|"""), List("&&"), List("""\|(?!\|)"""), List("""\^"""), List("&(?!&)"),
      List("==", "!="), List("<=", ">=", "<(?!<)", ">(?!>)"), List("<<", ">>"), List("""\+""", "-(?!>)"), List("""\*""", "/", "%"))
    private val escapes = Map('n' -> '\n', 't' -> '\t', 'r' -> '\r', 'a' -> '\u0007', 'b' -> '\b', 'f' -> '\f', 'v' -> '\u000b')

    def expression: Parser[Expr] = binary(levels)
    private def binary(ls: List[List[String]]): Parser[Expr] = ls match {
      case Nil => unary
      case ops :: tighter =>
        chainl1(binary(tighter), ops.map(o => regex(o.r)).reduce(_ | _) ^^ (op => (l: Expr, r: Expr) => Binary(op, l, r)))
    }
    private def unary: Parser[Expr] = ("[-+!~*]".r ~ unary ^^ { case op ~ e => Unary(op, e) }) | postfix
    private def postfix: Parser[Expr] = primary ~ rep(
      "[" ~> expression <~ "]" ^^ (i => (e: Expr) => Index(e, i): Expr) |
        ("." | "->") ~ identifier ^^ { case op ~ f => (e: Expr) => Field(e, f, op == "->"): Expr }
    ) ^^ { case e ~ suffixes => suffixes.foldLeft(e)((acc, suffix) => suffix(acc)) }
    private def primary: Parser[Expr] = number | character | identifier ^^ (Id(_)) | "(" ~> expression <~ ")"
    private def identifier = "[A-Za-z_][A-Za-z0-9_]*".r
    private def number = ("0[xX][0-9a-fA-F]+".r ^^ (s => BigInt(s.drop(2), 16)) | "0[0-7]*".r ^^ (s => BigInt(s, 8)) |
      "[1-9][0-9]*".r ^^ (BigInt(_))) <~ "[uUlL]*".r ^^ (n => Num(n.toInt))
    private def character = """'(\\x[0-9a-fA-F]+|\\[0-7]{1,3}|\\.|[^\\'])'""".r ^^ { s =>
      val body = s.substring(1, s.length - 1)
      Num(if (body.head != '\\') body.head.toInt else body.charAt(1) match {
        case 'x' => Integer.parseInt(body.drop(2), 16)
        case d if d.isDigit => Integer.parseInt(body.drop(1), 8)
        case c => escapes.getOrElse(c, c).toInt
      })
    }

    def apply(s: String): EvaluatorError \/ Expr = parseAll(expression, s) match {
      case Success(tree, _) => \/-(tree)
      case failure: NoSuccess => -\/(EvaluatorError(s"Syntax error at column ${failure.next.pos.column}: ${failure.msg}"))
    }
  }

  private case class Value(bytes: Array[Byte], t: ExpressionType, address: Option[Int])

  private def fail[A](message: String): EvaluatorError \/ A = -\/(EvaluatorError(message))
  private def int(n: Int, t: ExpressionType = Scalar(32)) = Value(Array.tabulate(4)(i => (n >> (8 * i)).toByte), t, None)
  private def truth(b: Boolean) = if (b) 1 else 0
  private def bytesOf(t: ExpressionType): Int = t match {
    case Scalar(bits) => (bits + 7) / 8
    case Block(bits, _) => (bits + 7) / 8
    case _ => 4
  }
  private def number(v: Value): EvaluatorError \/ Int = v.t match {
    case Block(_, _) => fail("A structure or union has no integer value")
    case t =>
      val bits = t match { case Scalar(b) => b min 32; case _ => 32 }
      val n = v.bytes.take((bits + 7) / 8).zipWithIndex.foldLeft(0) { case (acc, (b, i)) => acc | ((b & 0xff) << (8 * i)) }
      \/-(if (bits < 32) n & ((1 << bits) - 1) else n)
  }

  private class Run(configuration: EvaluatorConfiguration) {
    private def call[A](f: ReferenceDictionary => DictionaryResult[A]): EvaluatorError \/ A =
      configuration.dictionary.fold[EvaluatorError \/ A](fail("No reference dictionary"))(f(_).leftMap(e => EvaluatorError(e.message)))

    private def lookup(name: String): EvaluatorError \/ Reference = {
      val first = call(_.getReference(name))
      if (configuration.caseSensitive || first.isRight) first
      else List(name.toLowerCase, name.toUpperCase).filter(_ != name).iterator
        .map(n => call(_.getReference(n))).find(_.isRight).getOrElse(first)
    }

    private def read(address: Int, t: ExpressionType): EvaluatorError \/ Value = {
      val size = bytesOf(t)
      call(_.getValueAtAddress(address, size)).flatMap { bytes =>
        if (bytes.length < size) fail(s"Cannot read $size bytes at address $address")
        else \/-(Value(bytes.take(size), t, Some(address)))
      }
    }

    private def element(pointer: Value, index: Int): EvaluatorError \/ Value = pointer.t match {
      case Pointer(t) => number(pointer).flatMap(address => read(address + index * bytesOf(t), t))
      case _ => fail("Only a pointer or an array can be dereferenced")
    }

    private def field(struct: Value, name: String): EvaluatorError \/ Value = struct.t match {
      case Block(_, Some(id)) => call(_.getFieldValue(id, name)).map { f =>
        val bits = (BigInt(1, struct.bytes.reverse) >> f.offset) & ((BigInt(1) << f.size) - 1)
        val n = (f.size + 7) / 8
        Value(bits.toByteArray.reverse.padTo(n, 0.toByte).take(n), f.expressionType,
          struct.address.filter(_ => f.offset % 8 == 0).map(_ + f.offset / 8))
      }
      case _ => fail(s"No field '$name': not a structure or union")
    }

    private def test(e: Expr) = eval(e).flatMap(number).map(_ != 0)

    private def binary(op: String, a: Value, b: Value): EvaluatorError \/ Value = number(a).flatMap(x => number(b).flatMap(y =>
      (op, a.t, b.t) match {
        case ("+", Pointer(t), _) => \/-(int(x + y * bytesOf(t), a.t))
        case ("+", _, Pointer(t)) => \/-(int(y + x * bytesOf(t), b.t))
        case ("-", Pointer(t), Pointer(_)) => \/-(int((x - y) / (bytesOf(t) max 1)))
        case ("-", Pointer(t), _) => \/-(int(x - y * bytesOf(t), a.t))
        case ("/" | "%", _, _) if y == 0 => fail("Division by zero")
        case _ => \/-(int(op match {
          case "*" => x * y
          case "/" => x / y
          case "%" => x % y
          case "+" => x + y
          case "-" => x - y
          case "<<" => x << y
          case ">>" => x >> y
          case "<" => truth(x < y)
          case "<=" => truth(x <= y)
          case ">" => truth(x > y)
          case ">=" => truth(x >= y)
          case "==" => truth(x == y)
          case "!=" => truth(x != y)
          case "&" => x & y
          case "^" => x ^ y
          case "|" => x | y
        }))
      }))

    def eval(e: Expr): EvaluatorError \/ Value = e match {
      case Num(n) => \/-(int(n))
      case Id(name) => lookup(name).map(r => Value(r.value, r.expressionType, r.address))
      case Unary("*", x) => eval(x).flatMap(element(_, 0))
      case Unary(op, x) => eval(x).flatMap(number).map(n => int(op match {
        case "-" => -n
        case "~" => ~n
        case "!" => truth(n == 0)
        case _ => n
      }))
      case Binary("&&", l, r) => test(l).flatMap(a => if (!a) \/-(int(0)) else test(r).map(b => int(truth(b))))
      case Binary("||", l, r) => test(l).flatMap(a => if (a) \/-(int(1)) else test(r).map(b => int(truth(b))))
      case Binary(op, l, r) => eval(l).flatMap(a => eval(r).flatMap(b => binary(op, a, b)))
      case Index(array, index) => eval(array).flatMap(p => eval(index).flatMap(number).flatMap(element(p, _)))
      case Field(struct, name, throughPointer) =>
        (if (throughPointer) eval(struct).flatMap(element(_, 0)) else eval(struct)).flatMap(field(_, name))
    }
  }

  def evaluate(expression: String, configuration: EvaluatorConfiguration): EvaluatorError \/ Int =
    Parser(expression).flatMap(new Run(configuration).eval).flatMap(number)
}
