package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.dpuservice.commons.entity.debugger.InstructionAddress

/**
 * This class aims to indicate if the address can be trusted or not.
 */
case class TemporaryBreakpointLocation(address: InstructionAddress, isStable: Boolean)
