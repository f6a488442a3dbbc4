/*
 * Parses command-line options, builds a Server on the configured host and port, starts it, and
 * then stops the shared actor system. main wraps safeMain so that any throwable that escapes is
 * saved as a bug report. startOrSilentlyFail is a variant that reports failure through a callback
 * instead of exiting the JVM.
 */
package com.ralvinix.dpuservice.server

import java.io.IOException

import akka.actor.ActorSystem
import com.ralvinix.BugReporter
import com.ralvinix.argparser.UserArgumentException
import com.ralvinix.dpuservice.server.ProgramArguments.options
import com.ralvinix.dpuservice.server.frontend.Server

import scala.util.Try

object Main {

  implicit val system = ActorSystem("dpuservice-system")
  /**
   * Assigned only after the options parse successfully, so it is null until then.
   */
  var server:Server = _

  trait Procedure {
    def apply(): Unit
  }

  object DoNothingProcedure extends Procedure {
    override def apply(): Unit = {}
  }

  def main(args: Array[String]): Unit = {
    try {
      Main.safeMain(args)
    } catch {
      case t: Throwable =>
        try {
          // If saving the report throws IOException, the throwable itself is printed instead of a
          // report path.
          val path = BugReporter.saveReport(t)
          BugReporter.printMessage(path, System.err)
        } catch {
          case e: IOException =>
            BugReporter.printMessage(t, System.err)
        }
    }
  }

  private def safeMain(args: Array[String]): Unit = {
    Try(
      if (options.parseAndValidateUserInput(args)) {
        server = new Server(ProgramArguments.httpHost, ProgramArguments.httpPort)(DoNothingProcedure, DoNothingProcedure)
        server.startServer()
        // Runs once startServer returns and stops the actor system shared with the server.
        system.terminate()
      } else {
        // A false parse result exits with status 0 without building a server.
        System.exit(0)
      }
    ).recover {
      // Invalid user arguments exit with status 1 without a stack trace, while any other failure
      // prints one first.
      case _ : UserArgumentException =>
        system.terminate()
        System.exit(1)
      case e =>
        system.terminate()
        System.err.println("===== unexpected error caught =====")
        e.printStackTrace()
        System.exit(1)
    }
  }

  /**
   * An empty argument array, so parsing runs no option handler and keeps the property-based
   * defaults.
   */
  val NO_ARGS = Array[String]()

  /**
   * Failures never exit the JVM here: they run onFailure and stop the actor system. A false parse
   * result runs neither callback and stops the actor system too.
   */
  def startOrSilentlyFail(args : Array[String], onSuccess : Procedure, onFailure : Procedure) : Try[Any] = Try({
    if (options.parseAndValidateUserInput(args)) {
      server = new Server(ProgramArguments.httpHost, ProgramArguments.httpPort)(onSuccess, onFailure)
      server.startServer()
      system.terminate()
    } else system.terminate()
  }).recover {
    case _ =>
      println("NOTE: looks like the service could not start... silently terminating the process")
      onFailure()
      system.terminate()
  }
}
