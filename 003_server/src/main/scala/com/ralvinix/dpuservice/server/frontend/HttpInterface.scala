/*
 * Serves the HTTP front end. It adds file routes over per-id folders under a configured directory
 * to the routes of the REST controllers. init hands out the next id, records it under the given
 * dpu key and creates that id's folder. upload writes into the folder and download streams from
 * it. teardown, either the route or the method, deletes the folder's files and the folder and
 * drops the matching map entries. The map and the id counter are shared state and are only changed
 * while holding the map's lock.
 */
package com.ralvinix.dpuservice.server.frontend

import java.io.File
import java.nio.file.{Files, Path, Paths}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import akka.http.scaladsl.model.{ContentType, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import akka.stream.scaladsl.FileIO
import com.ralvinix.dpuservice.server.rest._
import com.ralvinix.properties.DpuServiceProperties

/**
 * This object contains all the routes provided by the server as its HTTP interface
 */
object HttpInterface {
  // keep existing ids
  private val map: mutable.Map[String, Int] = mutable.Map.empty[String, Int]
  // keep this value in mind to generate new ids
  private var currentId: Int = 0

  // root directory of the per-id file folders
  private val fileDirectory: String = DpuServiceProperties.serverFileDirectory

  /**
   * Containment root: every id folder must lie strictly below it.
   */
  private val baseDirectory: Path = Paths.get(s"$fileDirectory/")

  // true when child designates an entry below base once both are normalized
  private def isInside(base: Path, child: Path): Boolean = {
    val b = base.toAbsolutePath.normalize
    val c = child.toAbsolutePath.normalize
    // Requiring c != b rejects the base itself. For example, id "" gives "dir/", which equals the
    // base, and "dir/3/../.." normalizes outside the base, so both fail.
    c.startsWith(b) && c != b
  }

  /**
   * Looks up by dpu key, the same key init stored, not by folder id. It removes the entry before
   * deleting the files, and any exception is swallowed by the Try.
   */
  def teardown(dpuId: Int): Unit = {
    Try {
      map synchronized {
        val dpuIdString = dpuId.toString
        if (map.contains(dpuIdString)) {
          // update map
          val folderId = map.remove(dpuIdString).get

          // clean files
          val path = Paths.get(s"$fileDirectory/$folderId")
          val directoryStream = Files.newDirectoryStream(path)
          val iterator = directoryStream.iterator()

          while (iterator.hasNext)
            Files.deleteIfExists(iterator.next())
          // The folder is deleted only after its entries, because a non-empty directory cannot be
          // deleted.
          Files.deleteIfExists(path)
          directoryStream.close()
        }
      }
    }
  }

  /**
   * Alternatives joined by ~ are tried in order, and the first route that matches answers.
   */
  def routes(implicit materializer: Materializer): Route = {
    //@formatter:off
    (path("upload") & post) {
      (parameter("id") & fileUpload("name")) {
        // The file name comes from the client, so the target is checked to sit inside the id
        // folder before anything is written.
        case (id, (fileInfo, fileStream)) =>
          val path = Paths.get(s"${fileDirectory}/${id}")
          val target = path.resolve(fileInfo.fileName)
          // Both checks must pass, so the id cannot escape the base and the name cannot escape the
          // id folder.
          if (isInside(baseDirectory, path) && isInside(path, target)) {
            val sink = FileIO.toPath(target)
            val writeResult = fileStream.runWith(sink)
            onSuccess(writeResult) { result =>
              result.status match {
                case Success(_) => complete(HttpResponse(StatusCodes.OK))
                // A write that fails, for example into a folder init never created, answers 404
                // with the exception message.
                case Failure(e) =>
                  complete(HttpResponse(StatusCodes.NotFound, entity = HttpEntity(String.valueOf(e.getMessage))))
              }
            }
          } else {
            complete(HttpResponse(StatusCodes.BadRequest))
          }
      }
    } ~
    (path("download") & get) {
      parameters("id", "name") { case (id, name) =>

        val idDirectory = Paths.get(s"${fileDirectory}/${id}")
        val f = new File(s"${fileDirectory}/${id}/${name}")
        if (isInside(baseDirectory, idDirectory) && isInside(idDirectory, f.toPath) &&
            f.exists() && f.isFile && f.canRead) {
          val source = FileIO.fromPath(f.toPath)
          // Passing f.length() sends a known Content-Length instead of a chunked stream.
          val responseEntity = HttpEntity(ContentType(MediaTypes.`application/octet-stream`), f.length(), source)
          complete(HttpResponse(StatusCodes.OK, entity = responseEntity))
        } else {
          complete(HttpResponse(StatusCodes.BadRequest))
        }
      }
    } ~
    (path("init") & get) {
      parameter("dpu") { dpu =>
        // Reading and bumping currentId under the lock keeps ids unique across concurrent calls. A
        // repeated dpu key overwrites its earlier id in the map.
        val newId = map synchronized {
          val id = currentId
          currentId = currentId + 1
          map += dpu -> id
          id
        }
        // The folder is created outside the lock and before replying, so upload can use it once
        // the id is known.
        Files.createDirectories(Paths.get(s"${fileDirectory}/${newId}"))
        complete(HttpResponse(StatusCodes.OK, entity = HttpEntity(String.valueOf(newId))))
      }
    } ~
    (path("teardown") & post) {
      parameter("id") { id =>
        // A failed require, a non-numeric id from parseUnsignedInt, or an I/O error is caught by
        // the Try, and the reply at 126 is still 200.
        Try {
          val path = Paths.get(s"${fileDirectory}/${id}")
          require(isInside(baseDirectory, path))
          val directoryStream = Files.newDirectoryStream(path)
          val iterator = directoryStream.iterator()
          while (iterator.hasNext) {
            Files.deleteIfExists(iterator.next())
          }
          Files.deleteIfExists(path)
          directoryStream.close()
          // update map
          map synchronized {
            // Removes every dpu key mapped to this folder id. For example, id "7" drops all
            // entries whose value is 7.
            map --= map.filter(_._2 == Integer.parseUnsignedInt(id)).keys
          }
        }
        complete(HttpResponse(StatusCodes.OK))
      }
    } ~
    DpuAllocationRestController.routes ~
    DpuAttachRestController.routes ~
    MemoryRestController.routes ~
    ProgramRestController.routes ~
    RegisterRestController.routes ~
    VersionRestController.routes ~
    DpuManagementRestController.routes ~
    AssemblerBreakpointManagerRestController.routes ~
    DpuRunRestController.routes ~
    AdminRestController.routes ~
    LogRestController.routes ~
    DebugRestController.routes ~
    RteRestController.routes
    //@formatter:on
  }
}
