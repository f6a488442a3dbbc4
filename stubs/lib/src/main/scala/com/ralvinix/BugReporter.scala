/*
 * Stand-in for the maker's com.ralvinix.BugReporter library (not served by any registry), written
 * from its only caller, the server's Main: saves a report of a throwable that escaped the program
 * to a file in the temporary directory and tells the user where it is, or prints the throwable when
 * no report could be written.
 */
package com.ralvinix

import java.io.{PrintStream, PrintWriter, StringWriter}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.Instant

object BugReporter {
  /** Writes the time, Java and OS versions and the stack trace; throws IOException on failure. */
  def saveReport(t: Throwable): Path = {
    val trace = new StringWriter
    t.printStackTrace(new PrintWriter(trace))
    def prop(name: String) = System.getProperty(name)
    val report = s"time: ${Instant.now}\njava: ${prop("java.version")} (${prop("java.vendor")})\n" +
      s"os: ${prop("os.name")} ${prop("os.version")} (${prop("os.arch")})\n\n$trace"
    Files.write(Files.createTempFile("dpuservice-bug-report-", ".txt"), report.getBytes(UTF_8))
  }

  def printMessage(report: Path, out: PrintStream): Unit =
    out.println(s"An unexpected error occurred; a bug report was saved to $report")

  def printMessage(t: Throwable, out: PrintStream): Unit = {
    out.println("An unexpected error occurred (no bug report could be saved):")
    t.printStackTrace(out)
  }
}
