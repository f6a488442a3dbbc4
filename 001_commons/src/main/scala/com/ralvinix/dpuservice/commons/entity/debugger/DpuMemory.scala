/*
 * Closed set of three DPU memory kinds: Wram, Iram and Mram.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait DpuMemory

case object Wram extends DpuMemory

case object Iram extends DpuMemory

case object Mram extends DpuMemory
