/*
 * Checks the server's per-id file area through its init, upload, download and teardown routes,
 * using Unirest and a temporary root folder. init answers an id and makes a folder of that name
 * under the root. upload and download then act only on files in an existing id's folder. They
 * answer 400 for names or ids that use '..' or '.', and for missing files. teardown, or freeing
 * the DPU that init was given, deletes that folder.
 */
package com.ralvinix.dpuservice.server

import java.io.ByteArrayInputStream
import java.nio.file.Files

import com.mashape.unirest.http.Unirest
import com.ralvinix.properties.{DpuTargetDefinition, DpuType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The server's per-id file area over plain HTTP, in a folder of this test's own. */
class FileAreaTest extends ServerTest {
  private val root = Files.createTempDirectory("dpuservice-files")
  // This is set when the instance is built, which under the per-class lifecycle is before
  // startServer runs, so the server starts with this folder as its root.
  System.setProperty("dpuservice.serverFileDirectory", root.toString)

  private def url(route: String) = s"http://localhost:$port/$route"

  /**
   * The reply body is the new id, which is also the name of its folder under root. dpu is sent as
   * text, so a DPU number or a plain word both work.
   */
  private def init(dpu: Any): String = Unirest.get(url("init")).queryString("dpu", dpu.toString).asString.getBody

  private def upload(id: String, name: String, content: String): Int =
    // This is a multipart POST whose "name" field carries the content, with name as its file name;
    // only the HTTP status is returned.
    Unirest.post(url("upload")).queryString("id", id).field("name", new ByteArrayInputStream(content.getBytes), name).asString.getStatus

  private def download(id: String, name: String) =
    Unirest.get(url("download")).queryString("id", id).queryString("name", name).asString

  @Test
  def filesGoUpAndComeBackInTheirOwnFolderUntilTeardown(): Unit = {
    val id = init("job")
    assertTrue(Files.isDirectory(root.resolve(id)))
    assertEquals(200, upload(id, "a.txt", "hello"))
    assertEquals("hello", download(id, "a.txt").getBody)

    val other = init("other")
    assertEquals(200, upload(other, "b.txt", "secret"))
    assertEquals(400, upload(id, "../" + other + "/a.txt", "x"))
    assertEquals(400, upload("..", "a.txt", "x"))
    assertEquals(400, download(id, "../" + other + "/b.txt").getStatus)
    assertEquals(400, download(".", "a.txt").getStatus)
    assertEquals(400, download(id, "missing").getStatus)
    assertEquals("secret", download(other, "b.txt").getBody)

    assertEquals(200, Unirest.post(url("teardown")).queryString("id", id).asString.getStatus)
    assertFalse(Files.exists(root.resolve(id)))
    assertEquals(400, download(id, "a.txt").getStatus)
  }

  @Test
  def freeingADpuRemovesTheFolderMadeForItAndNoOther(): Unit = {
    val dpu = service.allocateDpu(new DpuTargetDefinition(DpuType.simulator, ""), "", "")
    var own = init(dpu)
    if (own == dpu.toString) own = init(dpu) // the DPU's folder must not bear its number
    // This folder bears the DPU's number but was not made by init, so it must survive freeDpu.
    Files.createDirectories(root.resolve(dpu.toString))
    assertEquals(200, upload(own, "a.txt", "x"))
    service.freeDpu(dpu)
    assertFalse(Files.exists(root.resolve(own)))
    assertTrue(Files.exists(root.resolve(dpu.toString)))
  }
}
