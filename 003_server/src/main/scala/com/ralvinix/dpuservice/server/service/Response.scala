/*
 * Sealed hierarchy of server response values, grouped into echo, debug and memory branches, so the
 * compiler can check that matches on Response cover every case.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.Type

sealed trait Response

case class EchoResponse(messages: List[String]) extends Response

sealed trait DebugResponse extends Response
case class TypesForDebugResponse(types: Seq[Type]) extends DebugResponse

sealed trait MemoryResponse extends Response
sealed trait DumpResponse extends MemoryResponse
/**
 * Each pair holds an Int key with an Int value; the Long variant below keeps the same Int key but
 * widens the value.
 */
case class DumpIntResponse(dump: Seq[(Int, Int)]) extends DumpResponse
case class DumpLongResponse(dump: Seq[(Int, Long)]) extends DumpResponse
