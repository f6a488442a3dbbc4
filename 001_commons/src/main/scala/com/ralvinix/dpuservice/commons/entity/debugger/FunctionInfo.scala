/*
 * Record of a function's name, its source file and three program-counter addresses.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

case class FunctionInfo(name: String, file: String, startingPc: Int, endingPc: Int, afterProloguePc: Int)
