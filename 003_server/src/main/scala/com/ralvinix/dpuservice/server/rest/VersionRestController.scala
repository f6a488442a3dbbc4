/*
 * Answers GET requests on the version path with the version service's result serialised to JSON.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.server.service.VersionService

object VersionRestController extends RestApiController {

  override def routes(implicit materializer: Materializer): Route = {
    (path("version") & get) {
      getVersion
    }
  }

  /**
   * Thrown exceptions and StandardServiceError results become 500 replies through the inherited
   * query handling.
   */
  private def getVersion = executeStandardQueryToJson(VersionService.getVersion)

}
