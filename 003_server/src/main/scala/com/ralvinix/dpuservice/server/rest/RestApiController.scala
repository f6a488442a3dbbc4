package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.{Route, StandardRoute}
import akka.http.scaladsl.server.Directives._
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.json.JsonUtil
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.{FastRunResponse, StandardServiceError}
import play.api.libs.json.JsValue

import scala.util.{Failure, Success, Try}
import scalaz.{-\/, \/-}

/**
 * Base trait for all the REST APIs controllers of dpuservice. Contains the Akka routing logic,
 * as well as the response logic.
 * The core of this trait is [[executeStandardQuery]] that allows us to handle all the return codes.
 *
 * By default, a REST API endpoint returns :
 *   - [[StatusCodes.OK]] if the handler completed the request successfully,
 *   - [[StatusCodes.BadRequest]] if the handler was passed bad parameters by the user
 *   - [[StatusCodes.InternalServerError]] if the handler executed successfully but returned
 *   a [[com.ralvinix.dpuservice.server.commons.StandardServiceError]].
 */
trait RestApiController {

  def routes(implicit materializer: Materializer): Route

  /*
       Routes/Handlers for Requests/Queries
   */

  /**
   * Return a HTTP response with a bad request status code.
   *
   * @param cause the cause of the business logic error
   * @return a HTTP response with a bad request status code and a json body with more detail about what happened after execution.
   */
  def badRequest(cause: Throwable): StandardRoute = {
    val response = JsonUtil.toJson(CommonStatus(cause.getMessage))
    complete(HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(response.toString)))
  }

  /**
   * Return a HTTP response with an internal server status code.
   *
   * @param error the error with a message that will be sent as the body of the response
   * @return a HTTP response with an internal server status code and a json body with more detail about what happened after execution.
   */
  def internalServerError(error: StandardServiceError): StandardRoute = {
    val response = JsonUtil.toJson(CommonStatus(error.cause))
    complete(HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity(response.toString)))
  }

  /**
   * Return a HTTP response with an OK status code and the [[jsObject]] as a json body response.
   *
   * @param jsObject the [[play.api.libs.json.JsObject]] that will be sent as the body of the response
   * @return a HTTP response with an OK status code and the [[jsObject]] as a json body response.
   */
  def replyWithJson(jsObject: JsValue): StandardRoute =
    // The JSON is rendered to a string, so the body carries the string entity's default content
    // type.
    complete(HttpResponse(StatusCodes.OK, entity = HttpEntity(jsObject.toString())))

  /**
   * Return a HTTP response with an OK status code and the [[obj]] serialised to json as the body response.
   *
   * @param obj any object with a serialiser to json
   * @tparam T the type of the object to serialise
   * @return a HTTP response with an OK status code and the [[obj]] serialised to json as the body response.
   */
  def marshallAndReplyWithJson[T](obj: T): StandardRoute =
    complete(HttpResponse(StatusCodes.OK, entity = HttpEntity(JsonUtil.toJson(obj))))

  /**
   * Return a HTTP response with an OK status code and the [[buffer]] serialised to binary as the body response.
   * @param buffer the buffer to return.
   * @return a HTTP response with an OK status code and the [[buffer]] serialised to binary as the body response.
   */
  def replyWithBuffer(buffer: Array[Byte]): StandardRoute = {
    // This lifts Akka's configured maximum entity size for this entity, so a large buffer is not
    // refused by that limit.
    val responseEntity = HttpEntity(buffer).withoutSizeLimit()
    complete(HttpResponse(StatusCodes.OK, entity = responseEntity))
  }
  /**
   * Return a HTTP response with an OK status code and the [[text]] serialised to text as the body response.
   * The list of string is return as on string separated by return lines "\n" characters.
   *
   * @param text a list of string, each line will be a different element of the list.
   * @return a HTTP response with an OK status code and the [[text]] serialised to text as the body response.
   */
  def replyWithTextFile(text: List[String]): StandardRoute =
    // List("a", "b") becomes "a\nb", with no trailing newline, and an empty list gives an empty
    // body.
    complete(HttpResponse(StatusCodes.OK, entity = HttpEntity(text.mkString("\n"))))

  /**
   * Return a HTTP response with an OK status code and the explicit html page.
   * This returned documents have a text/html content-type.
   *
   * @param page a string representing the html page
   * @return a HTTP response with an OK status code and the explicit html page.
   */
  def replyWithHtmlPage(page: String): StandardRoute = {
    // The content type is set explicitly here; the other replies build the entity from a plain
    // string and get HttpEntity's default text/plain UTF-8.
    val entity = HttpEntity(ContentTypes.`text/html(UTF-8)`, page)
    // HttpResponse defaults to status 200 OK, so no status is passed.
    val response = HttpResponse(entity = entity)
    complete(response)
  }

  /**
   * Execute a standard query following the following logic:
   *   - If the execution fails to start, the server returns an [[StatusCodes.InternalServerError]] error.
   *   - If the standard query fails during execution (or returns a [[StandardServiceError]]), the server returns an [[StatusCodes.InternalServerError]]
   *   error.
   *   - If the standard query fails during execution (or returns a [[FastRunResponse]]), the server returns the error response
   *   specified but returns it with a [[StatusCodes.OK]] code.
   *   - Else, the standard query ran successfully and we apply the function [[replyWhenSuccess]] that can use
   *   the result to return data to the client side.
   *
   * @param execute           the standard query to execute
   * @param replyWhenSuccess  the function to apply to the result of the query if it is a success
   * @tparam RESPONSE_TYPE the raw type resulting from the query execution
   * @return A platform error when the execution fails at starting
   *         else a Standard Service Error if it fails during execution
   *         else Fast run response containing the command response
   *         else the reply built by [[replyWhenSuccess]]
   */
  private[rest] def executeStandardQuery[RESPONSE_TYPE](execute: => Attempt[RESPONSE_TYPE])(
      replyWhenSuccess: RESPONSE_TYPE => Route
  ): Route =
    // The by-name execute is first evaluated here, so a non-fatal exception thrown while running
    // the query becomes a Failure and a 500 reply instead of escaping the route.
    Try {
      execute
    } match {
      // Attempt is a scalaz disjunction: the right side carries the query result, and the left
      // side carries an error or an early reply.
      case Success(\/-(response)) =>
        replyWhenSuccess(response)
      case Success(-\/(standardServiceError: StandardServiceError)) =>
        internalServerError(standardServiceError)
      // FastRunResponse is on the error side of the disjunction, yet its payload is sent as JSON
      // with status 200, not 500.
      case Success(-\/(FastRunResponse(response))) =>
        marshallAndReplyWithJson(response)
      // e.toString includes the exception class name, for example "BUG in dpuservice:
      // java.lang.IllegalStateException: boom".
      case Failure(e) =>
        val error = StandardServiceError("BUG in dpuservice: " + e.toString)
        internalServerError(error)
    }

  /**
   * Execute a standard query following the following logic. It has the same behavior as [[executeStandardQuery]]
   * except that the reply of the server when the query is a success is a json containing
   * the result serialised.
   *
   * @param execute the standard query to execute
   * @tparam RESPONSE_TYPE type of the object response
   * @return see [[executeStandardQuery]] for details
   */
  private[rest] def executeStandardQueryToJson[RESPONSE_TYPE](execute: => Attempt[RESPONSE_TYPE]): Route =
    // marshallAndReplyWithJson is passed as the success callback, so every error path stays the
    // same as in executeStandardQuery.
    executeStandardQuery[RESPONSE_TYPE](execute)(marshallAndReplyWithJson)
}
