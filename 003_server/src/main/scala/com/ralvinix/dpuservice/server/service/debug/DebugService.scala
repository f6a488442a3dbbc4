/*
 * Marker trait that places the debug service under Service.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.dpuservice.server.service.Service

trait DebugService extends Service
