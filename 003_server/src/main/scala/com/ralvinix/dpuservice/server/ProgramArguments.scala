/*
 * Holds the HTTP host and port that Main reads, seeded from DpuServiceProperties and overwritten
 * by option handlers while options parses the command line. Because the handlers write these
 * shared vars, they hold user values only after parseAndValidateUserInput has run.
 */
package com.ralvinix.dpuservice.server

import com.ralvinix.argparser._
import com.ralvinix.properties.DpuServiceProperties

import scala.collection.JavaConverters

object ProgramArguments {

  var httpHost: String = DpuServiceProperties.serviceServerHost()
  var httpPort: Int = DpuServiceProperties.httpServerPort()

  val options = Options
    .forProgram("dpuservice")
    .`with`(JavaConverters.asJavaIterable(Seq(
      new Option()
        .notRequired()
        .unique()
        .withShortName("host")
        .withArgument(StringOptionArgument.expectingStringsCalled("host address"))
        .handledBy(new OptionHandler {
          // The cast relies on StringOptionArgument yielding a String, and returning true accepts
          // the option.
          override def handleOption[T](userArgument: T): Boolean = {
            httpHost = userArgument.asInstanceOf[String]
            true
          }
        })
        .withHelp(s"specifies the HTTP host to listen to (default = ${httpHost})"),
      new Option()
        .notRequired()
        .unique()
        .withShortName("http-port")
        .withArgument(IntegerOptionArgument.expectingIntegerCalled("http port"))
        .handledBy(new OptionHandler {
          // The help text below embeds httpPort as it stood when options was built, which is the
          // property default and not a user value.
          override def handleOption[T](userArgument: T): Boolean = {
            httpPort = userArgument.asInstanceOf[Int]
            true
          }
        })
        .withHelp(s"specifies the HTTP port to listen to (default = ${httpPort})"))))

}
