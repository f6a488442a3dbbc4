/*
 * Runs an Akka HTTP server on the given host and port, serving the routes from HttpInterface.
 * After the bind attempt it calls onSuccess or onFailure. It then keeps serving until shutdown()
 * is called: that call sets a shared flag, which a polling future watches before it lets the
 * server unbind.
 */
package com.ralvinix.dpuservice.server.frontend

import akka.Done
import akka.actor.ActorSystem
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.server.HttpApp
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.ActorMaterializer
import com.typesafe.config.ConfigFactory
import com.ralvinix.dpuservice.server.Main.Procedure

import scala.concurrent.{ExecutionContext, Future}

case class Server(hostName:String, httpPort:Int)(onSuccess: Procedure, onFailure: Procedure)(implicit system: ActorSystem) extends HttpApp {
  /**
   * Marked volatile because shutdown() writes it from a caller's thread while the polling future
   * reads it on a dispatcher thread.
   */
  @volatile private var shutdownOrder : Boolean = false
  implicit val materializer = ActorMaterializer()
  implicit val ec = system.dispatcher

  override protected def routes = HttpInterface.routes

  override protected def postHttpBinding(binding: ServerBinding): Unit = {
    println("preparing to listen to new HTTP requests on " + binding.localAddress)
    onSuccess()
  }

  override protected def postHttpBindingFailure(cause: Throwable): Unit = {
    Console.err.println(s"could not bind HTTP server to $hostName:$httpPort: Address already in use")
    onFailure()
  }

  // Polls until shutdown() has been called
  override protected def waitForShutdownSignal(system: ActorSystem)(implicit ec: ExecutionContext) : Future[Done] = {
    Future {
      // Checks the flag every 100 ms, so unbinding can start up to about 100 ms after shutdown()
      // is called.
      while (!shutdownOrder) {
        Thread.sleep(100)
      }
      Done
    }
  }

  def shutdown(): Unit = {
    shutdownOrder = true
  }

  /**
   * Takes its settings from the loaded Typesafe config; HttpApp's startServer returns only after
   * the shutdown future completes.
   */
  def startServer(): Unit = startServer(hostName, httpPort, ServerSettings(ConfigFactory.load), system)
}
