package com.ralvinix.dpuservice.server.backend

import java.io.File
import java.nio.file.{Files, Paths}
import java.text.SimpleDateFormat
import java.util.Calendar

import com.ralvinix.idioms.Challenges
import com.ralvinix.idioms.Challenges.challenge._

/** Reads the PSL xml report to count failing monitors, and keeps timestamped backup copies of it.
  */
protected[backend] case class PslTracker(pslFile: String, pslBackupDir: String, id: Int) {

  protected[backend] case class PslTrackerError(e: Exception) {
    override def toString: String = e.getMessage
  }

  val pslBackupDirectory = new File(pslBackupDir)
  // Only the last path level is created; if that fails, saveBackupCopy later returns false.
  pslBackupDirectory.mkdir

  def countFailures: Challenges.Challenge[PslTrackerError, Int] = {
    println("searching for failures in PSL report...")
    try {
      //TODO: check pslFile exists AND actually IS a valid XML file?
      val xmlRoot = xml.XML.loadFile(pslFile)

      countFailuresInXml(xmlRoot).asSuccess
    } catch {
      case e: Exception => PslTrackerError(e).asError
    }
  }

  private def countFailuresInXml(xmlRoot: xml.Elem): Int = {
    val thisFailCount = xmlRoot \\ "failcount"
    // Sums every failcount element at any depth; a report without any yields 0.
    thisFailCount.foldLeft(0)({ (count, eachNode) =>
      count + extractCounterFromNode(eachNode)
    })
  }

  //TODO: check how junit or system tests handles exceptions such as the one thrown
  @throws[NumberFormatException]
  private def extractCounterFromNode(node: xml.Node): Int = {
    // Text with spaces or non-digits throws here; countFailures turns that into an error result.
    node.text.toInt
  }

  val dateFormatter: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SS")

  //TODO: maybe check dedicated FS API would have been wiser
  def saveBackupCopy: Boolean = {
    try {
      val backupName = Paths.get(pslBackupDir, aUniqueNameForThisBackup)
      println(s"copying PSL report into $backupName")
      // Names repeat within one millisecond for the same id; copy then refuses to overwrite and
      // false is returned.
      Files.copy(Paths.get(pslFile), backupName)
      true
    } catch {
      case e: Exception => false
    }
  }

  /* Generate a unique filename based on the current timestamp and the tracker id */
  private def aUniqueNameForThisBackup: String = {
    val today: java.util.Date = Calendar.getInstance().getTime
    val todayReadable = dateFormatter.format(today)
    s"psl_${todayReadable}_$id.xml"
  }

}
