/*
 * Handle holding only a numeric id, passed to backend ELF calls.
 */
package com.ralvinix.dpuservice.server.backend

class ElfFile(val fileId: Long) {}
