/*
 * Checks how the server starts and stops. The in-JVM server answers an echo and the compliance
 * check, then its thread returns on shutdown. Main, run as a separate java process, prints the
 * usage for --help with status 0 and reports a bad argument with status 1.
 */
package com.ralvinix.dpuservice.server

import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ServerStartTest extends ServerTest {

  @Test
  def startedServerAnswersTheClientAndStopsOnShutdown(): Unit = {
    assertEquals(List("hello", "dpu"), service.echo("hello", "dpu").asScala.toList)
    service.assertThatServerIsCompliant()
    service.shutdownService("test")
    serverRun.join(30000)
    assertFalse(serverRun.isAlive, "the server did not return after shutdown")
  }

  /** Runs the server's main in a JVM of its own: its status, standard output and error. */
  private def runMain(args: String*): (Int, String, String) = {
    // The child JVM uses this JVM's java binary and class path, so it runs the same Main and its
    // exit status can be read without ending the tests.
    val process = new ProcessBuilder((List(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), "com.ralvinix.dpuservice.server.Main") ++ args).asJava).start()
    val out = new String(process.getInputStream.readAllBytes, UTF_8)
    val err = new String(process.getErrorStream.readAllBytes, UTF_8)
    (process.waitFor, out, err)
  }

  @Test
  def helpPrintsTheUsageAndEndsWithStatusZero(): Unit = {
    val (status, out, _) = runMain("--help")
    assertEquals(0, status)
    assertTrue(out.contains("--http-port") && out.contains("specifies the HTTP port to listen to"), out)
  }

  @Test
  def aBadArgumentSaysWhatIsWrongAndEndsWithStatusOne(): Unit = {
    val (status, _, err) = runMain("--http-port", "eighty")
    assertEquals(1, status)
    assertTrue(err.contains("eighty"), err)
  }
}
