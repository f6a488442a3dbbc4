/*
 * Drives a remote or local DPU service over HTTP: each API call becomes one request built from
 * named options, and the JSON, text or binary reply is turned into a client object or checked for
 * an "ok" message. Every public operation after construction locks on this instance, checks that a
 * session still exists and sends the session id as "sid" together with the DPU id. A background
 * thread started by the constructor pings the session until endSession clears it, sharing the same
 * lock so a ping never races the shutdown. Whether the session is local decides, for some memory
 * and program transfers, whether file content is streamed or only the absolute file path is sent.
 */
package com.ralvinix.dpuservice.client.session;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.MemoryStream;
import com.ralvinix.dpuservice.client.std.SyncStructureCommand;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.DebugType;
import com.ralvinix.dpuservice.commons.HeapPointerInfo;
import com.ralvinix.dpuservice.commons.MboxInfo;
import com.ralvinix.dpuservice.commons.MutexStatus;
import com.ralvinix.dpuservice.commons.StackInfo;
import com.ralvinix.dpuservice.commons.SyncStructure;
import com.ralvinix.dpuservice.commons.WaitQueue;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.BreakpointIds;
import com.ralvinix.dpuservice.commons.entity.BreakpointList;
import com.ralvinix.dpuservice.commons.entity.CommonStatus;
import com.ralvinix.dpuservice.commons.entity.DebugStructures;
import com.ralvinix.dpuservice.commons.entity.DpuAllocationId;
import com.ralvinix.dpuservice.commons.entity.DpuExecutionStateId;
import com.ralvinix.dpuservice.commons.entity.DpuLogMessages;
import com.ralvinix.dpuservice.commons.entity.DpuRegister;
import com.ralvinix.dpuservice.commons.entity.DpuRegisters;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusFactory;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.FileList;
import com.ralvinix.dpuservice.commons.entity.FunctionInfos;
import com.ralvinix.dpuservice.commons.entity.IntValue;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.MemoryHash;
import com.ralvinix.dpuservice.commons.entity.NotifyResponse;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbols;
import com.ralvinix.dpuservice.commons.entity.ProtocolVersion;
import com.ralvinix.dpuservice.commons.entity.ResourceIds;
import com.ralvinix.dpuservice.commons.entity.ServiceReport;
import com.ralvinix.dpuservice.commons.entity.TaskletList;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.dpuservice.commons.json.JsonTrait;
import com.ralvinix.properties.DpuServiceProperties;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.tbit.api.TbitException;
import com.ralvinix.tbit.converter.TbitToBinaryConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method holds this instance's monitor for its whole request, so calls from several threads
 * to one service object go out one at a time and never interleave with a keep-alive ping.
 */
public class DpuRestService implements DpuServiceApi<DpuRestServiceSession> {

  /**
   * Set once by the constructor and cleared only by endSession; a null value is what makes
   * assertThatSessionIsOkOrThrow reject later calls and what stops the keep-alive loop.
   */
  private DpuRestServiceSession session;

  /**
   * Read once when the class is loaded, so changing the property afterwards has no effect on
   * instances already running.
   */
  private static final boolean traceOn = DpuServiceProperties.serviceClientTrace();

  /**
   * Copied from the session at construction, so admin calls that use it, such as shutdownService,
   * still reach the service after the session has been cleared.
   */
  private final String httpRoot;

  /**
   * The inverse of the session's isLocal flag, fixed at construction; it selects between streaming
   * file bytes and sending a file path in the MRAM, MRAM debug and program transfers.
   */
  private final boolean remoteSession;

  /**
   * Opening the session is done by the DpuRestServiceSession constructor, so any connection
   * failure there surfaces from this factory before a service object or its keep-alive thread
   * exists.
   */
  public static DpuRestService toConnectTo(String host, int port) throws CantConnectToDpuServiceException, DpuServiceException {
    return new DpuRestService(new DpuRestServiceSession(host, port));
  }

  /**
   * Lets a plain method reference such as BackendConfiguration::from serve as a parser, as long as
   * it only throws IOException.
   */
  private interface UnWrapper<T> {
    T unwrapOrThrow(JSONObject response) throws IOException;
  }

  /**
   * Wraps any IOException from the parser into a DpuServiceException that quotes the raw response,
   * so callers see one checked service error type whatever went wrong while decoding.
   */
  private <T> T unwrapOrThrow(JSONObject response, UnWrapper<T> wrapper) throws DpuServiceException {
    try {
      return wrapper.unwrapOrThrow(response);
    } catch (IOException e) {
      throw new DpuServiceException("invalid service response '" + response + "'");
    }
  }

  /**
   * Jackson's JsonMappingException is itself a subtype of IOException, so it has to be caught
   * first; a mapping failure is reported as a trait definition problem, and any other IOException
   * as a bad response from the service.
   */
  private <K,T> T unwrapOrThrow(JSONObject response, JsonTrait<K,T> trait) throws DpuServiceException {
    try {
      // The JSONObject is serialised back to a string so the trait can parse it with its own
      // mapper.
      return trait.fromJson(response.toString());
    } catch (JsonMappingException e) {
      throw new DpuServiceException("BUG: invalid trait definition: " + e);
    } catch (IOException e) {
      throw new DpuServiceException("invalid service response '" + response + "'");
    }
  }

  private void trace(String toLog) {
    // With the default Object.toString this removes the class name and keeps the "@" and hex hash,
    // which lets trace lines from different instances be told apart.
    String trace = toString().replace(getClass().getName(), "");
    if (traceOn) {
      // Prints "null" as the session id after endSession, so traces of calls made on an ended
      // service remain readable instead of failing.
      System.out.println("service client: " + trace + " SID=" + (session != null ? session.getSessionId() : "null") + " : " + toLog);
    }
  }

  /**
   * The session passed in is assumed to be open already; the keep-alive thread is started last,
   * after the fields it relies on have been set.
   */
  public DpuRestService(DpuRestServiceSession session) {
    this.session = session;
    this.httpRoot = session.httpRoot();
    this.remoteSession = ! session.isLocal();
    keepAliveSession();
  }

  // Sends a keep-alive to the service every 10 seconds until the session is ended
  private void keepAliveSession() {
    // The loop wakes every 1000 ms and counts ticks, so a ping goes out on every tenth tick; an
    // interrupt during the sleep ends the thread at once.
    new Thread(() -> {
      int stepToKeepAlive = 0;
      while (session != null) {
        try {
          Thread.sleep(1000);
          stepToKeepAlive++;
        } catch (InterruptedException e) {
          return;
        }
        // The null check is repeated under the lock because endSession may have cleared the
        // session while this thread slept; without it keepAlive could be called on a session that
        // has just been ended.
        synchronized (this) {
          if (session == null) {
            return;
          }
          if (stepToKeepAlive == 10) {
            // Runs while holding the same monitor as the API calls, so a ping waits for any
            // request in progress and never overlaps one.
            session.keepAlive();
            stepToKeepAlive = 0;
          }
        }
      }
    }).start();
  }

  @Override
  public DpuRestServiceSession getSession() {
    return session;
  }

  @Override
  public void endSession() {
    // Locking and the null check make repeated calls harmless: only the first one ends the
    // session, later ones find null and do nothing.
    synchronized (this) {
      if (getSession() != null) {
        getSession().end();
        // Clearing the field is what both stops the keep-alive thread on its next tick and makes
        // every session-bound method throw CantConnectToDpuServiceException from then on.
        session = null;
      }
    }
  }

  @Override
  public boolean isRemoteSession() {
    return remoteSession;
  }

  //--------------------------------------------------------------------------
  //  Lifecycle methods
  //--------------------------------------------------------------------------

  private void assertThatSessionIsOkOrThrow() throws CantConnectToDpuServiceException {
    // A missing session is reported as a connection failure wrapping an IOException with the
    // message "connection closed", the same exception type a caller already handles for network
    // trouble.
    if (getSession() == null) {
      throw new CantConnectToDpuServiceException(new IOException("connection closed"));
    }
  }

  @Override
  public void shutdownService(String cause) {
    // Sends no session id and does not check the session, so the service can be asked to shut down
    // even after endSession; both service exception types are swallowed, so the caller never
    // learns whether the request reached the service.
    synchronized (this) {
      trace("shutdown()");
      try {
        JSONObject response = BasicRest.instance().expectObject(
                httpRoot,
                "/admin/shutdown",
                opt("cause", cause));
        trace("shutdown < " + response);
      } catch (CantConnectToDpuServiceException | DpuServiceException ignored ) {}
    }
  }

  @Override
  public List<String> echo(String... whatToEcho) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      trace("echo()");
      List<String> result = new ArrayList<>();
      // Each message is posted as its own request in argument order; an empty message is still
      // sent but its reply is left out, so echo("a", "", "b") makes three requests and returns two
      // replies.
      for (String eachMessage : whatToEcho) {
        String response = BasicRest.instance().postAndExpectText(
                httpRoot,
                eachMessage,
                "/admin/echo");
        if (! eachMessage.isEmpty()) {
          result.add(response);
        }
      }
      return result;
    }
  }

  @Override
  public BackendConfiguration getBackendConfiguration(DpuType ofType, String profile) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      trace("getBackendConfiguration(" + ofType + ")");
      // Needs no session: only the DPU type and profile are sent. The profile must not be null,
      // and an empty one is sent as the two characters '' so the "opt" parameter always carries a
      // value.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "config",
              opt("type", ofType),
              opt("opt", profile.isEmpty() ? "''" : profile));
      trace("getBackendConfiguration < " + response);
      return unwrapOrThrow(response, BackendConfiguration::from);
    }
  }

  @Override
  public BackendConfiguration getTargetBackendConfiguration(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      // Unlike getBackendConfiguration, this asks for the configuration of a DPU already allocated
      // in this session, so both the session id and the DPU id are sent.
      assertThatSessionIsOkOrThrow();
      trace("getTargetBackendConfiguration(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/config",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("getTargetBackendConfiguration < " + response);
      return unwrapOrThrow(response, BackendConfiguration::from);
    }
  }

  /**
   * org.json's getString throws JSONException when the key is absent or its value cannot be read
   * as a string; that becomes a DpuServiceException naming the key.
   */
  private String getSingleStringResponseFromJSONObject(JSONObject response, String key) throws DpuServiceException {
    try {
      return response.getString(key);
    } catch (JSONException e) {
      throw new DpuServiceException("unexpected response from server: no string value for key '" + key + "' specified");
    }
  }

  /**
   * The reply is decoded as a CommonStatus; a null status or any message other than exactly "ok"
   * (case-sensitive) turns into a DpuServiceException that carries the status text.
   */
  private void assertThatResponseMessageIsOk(JSONObject response) throws DpuServiceException {
    CommonStatus status = unwrapOrThrow(response, CommonStatus::from);
    if (status == null || ! status.message().equals("ok")) {
      throw new DpuServiceException("error return by service '" + status + "'");
    }
  }

  @Override
  public int allocateDpu(
          DpuTargetDefinition targetDefinition,
          String dpuHwId,
          String dpuHwSliceId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      // The trace prints the slice id, then the hardware id, followed by a trailing colon.
      trace("allocateDpu(" + targetDefinition.targetType() + "," + targetDefinition.targetProfile() + "," + dpuHwSliceId + ":" + dpuHwId + ":" + ")");
      String profile = targetDefinition.targetProfile();
      // An empty profile is replaced by the two characters '' so the service always gets a value
      // for "opt"; the same substitution is made in attachDpu and getBackendConfiguration.
      if (profile.isEmpty()) {
        profile = "''";
      }
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/alloc",
              opt("type", targetDefinition.targetType()),
              opt("sid", session.getSessionId()),
              opt("opt", profile),
              opt("dpuHwId", dpuHwId),
              opt("dpuHwSliceId", dpuHwSliceId));
      trace("allocateDpu < " + response);
      // The reply is decoded as a DpuAllocationId and only its integer id is returned; a reply
      // that cannot be decoded ends in DpuServiceException rather than a default id.
      DpuAllocationId allocationId = unwrapOrThrow(response, DpuAllocationId::from);
      return allocationId.id();
    }
  }

  @Override
  public int attachDpu(
          DpuTargetDefinition targetDefinition,
          String dpuHwId,
          String dpuHwSliceId,
          String hostPid) throws CantConnectToDpuServiceException, DpuServiceException {
    // Uses the same "dpu/attach" path as attachProgram, but sends target type, profile, hardware
    // ids and the host process id as plain options instead of posting a file.
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("attachDpu(" + targetDefinition.targetType() + "," + targetDefinition.targetProfile() + "," + dpuHwSliceId + ":" + dpuHwId + ":" + hostPid + ")");
      String profile = targetDefinition.targetProfile();
      if (profile.isEmpty()) {
        profile = "''";
      }
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/attach",
              opt("type", targetDefinition.targetType()),
              opt("sid", session.getSessionId()),
              opt("opt", profile),
              opt("dpuHwId", dpuHwId),
              opt("dpuHwSliceId", dpuHwSliceId),
              opt("hostPid", hostPid));
      trace("attachDpu < " + response);
      DpuAllocationId allocationId = unwrapOrThrow(response, DpuAllocationId::from);
      return allocationId.id();
    }
  }

  @Override
  public void freeDpu(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("freeDpu(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/free",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("freeDpu < " + response);
      // Freeing returns nothing on success, so an error reply from the service can only surface
      // here, as a DpuServiceException.
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void assertThatServerIsCompliant() throws Error, CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      // Asks for the protocol version without a session id, so it can run before any DPU is
      // allocated.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "version");
      ProtocolVersion version = unwrapOrThrow(response, ProtocolVersion::from);
      // Only the major numbers are compared, and only a higher server major fails: server 3.x
      // against client major 2 throws Error, while server 2.x or 1.x against client 2 passes.
      // Minor versions are printed but never compared.
      if (version.major() > DpuServiceProperties.protocolVersionMajor()) {
        // Error rather than DpuServiceException is thrown, so handlers that catch only the checked
        // service exceptions let an incompatible server through to the caller.
        throw new Error(
                "incompatible protocol version - server version is "
                        + version
                        + " - client is "
                        + DpuServiceProperties.protocolVersionMajor() + "." + DpuServiceProperties.protocolVersionMinor());
      }
    }
  }

  //--------------------------------------------------------------------------
  //  State methods
  //--------------------------------------------------------------------------

  @Override
  public DpuExecutionStateId getDpuState(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getDpuState()");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/state",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("state < " + response);
      // The execution state comes back as a DpuExecutionStateId decoded straight from the reply,
      // without any "ok" message check.
      return unwrapOrThrow(response, DpuExecutionStateId::from);
    }
  }

  @Override
  public void reset(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("reset()");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/reset",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("reset < " + response);
      // Reset, boot and continue all return nothing, so each relies on the "ok" status check to
      // report a refused command.
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void boot(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("boot(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/boot",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("boot < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void cont(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("cont(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/continue",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("cont < " + response);
      // Only the service's answer to the continue request is checked here; how the DPU then runs
      // is read later through poll.
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public DpuRunStatus poll(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("poll(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/poll",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("poll < " + response);
      // Run status is decoded through the trait from DpuRunStatusFactory, the same decoder used by
      // attachPoll and the four step methods.
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  @Override
  public DpuStatus getControllerStatus(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getControllerStatus(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/status",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("getControllerStatus < " + response);
      return unwrapOrThrow(response, DpuStatus::from);
    }
  }

  //--------------------------------------------------------------------------
  //  Memory methods
  //--------------------------------------------------------------------------

  @Override
  public ThreadRegistersAndFlags getThreadRegistersAndFlags(int dpuId, int threadNumber) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getThreadRegistersAndFlags(" + dpuId + "," + threadNumber + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/registers",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadNumber));
      trace("getThreadRegistersAndFlags < " + response);
      // The reply is decoded with DpuRegister::from into a DpuRegisters value, which is then
      // converted into the client-side ThreadRegistersAndFlags.
      DpuRegisters result = unwrapOrThrow(response, DpuRegister::from);
      return ThreadRegistersAndFlags.fromEntity(result);
    }
  }

  @Override
  public String hashIram(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("hashIram(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/hash/iram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("hashIram < " + response);
      // The IRAM hash is decoded through the MemoryHash entity, while the MRAM and WRAM hashes
      // below read the "hash" string straight from the JSON object.
      MemoryHash result = unwrapOrThrow(response, MemoryHash::from);
      return result.hash();
    }
  }

  @Override
  public String hashMram(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("hashMram(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/hash/mram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("hashMram < " + response);
      // A reply without a readable "hash" string ends in a DpuServiceException naming the key, not
      // in a null result.
      return getSingleStringResponseFromJSONObject(response, "hash");
    }
  }

  @Override
  public String hashWram(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("hashWram(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/hash/wram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("hashWram < " + response);
      return getSingleStringResponseFromJSONObject(response, "hash");
    }
  }

  @Override
  public MemoryDump dumpIram(int dpuId, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("dumpIram(" + dpuId + "," + range);
      // Offset is the range start and length comes from guessRangeLength, so a range with no end
      // asks for up to Integer.MAX_VALUE bytes and leaves the real size to the service.
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/iram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", range.begin()),
              opt("length", guessRangeLength(range)));
      trace("dumpIram < ...");
      // IRAM dumps build the stream with 1 and 8 as its last two arguments, where the MRAM and
      // WRAM dumps pass 4 and 4; the base address is the range start as given.
      return MemoryStream.fromInputStream(response, range.begin(), 1, 8);
    }
  }

  @Override
  public MemoryDump dumpIramWithoutInjectedBreakpointInstructions(int dpuId, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("dumpIramWithoutInjectedBreakpointInstructions(" + dpuId + "," + range);
      // Same request as dumpIram except for the "iramd" path, which the method name ties to IRAM
      // content without the breakpoint instructions the debugger injects.
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/iramd",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", range.begin()),
              opt("length", guessRangeLength(range)));
      trace("dumpIramWithoutInjectedBreakpointInstructions < ...");
      return MemoryStream.fromInputStream(response, range.begin(), 1, 8);
    }
  }

  @Override
  public Path grabIram(int dpuId, Path toFile) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("grabIram(" + dpuId + "," + toFile + ")");
      // Offset 0 and length Integer.MAX_VALUE ask for the whole IRAM, leaving the real size to the
      // service.
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/iram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", 0),
              opt("length", Integer.MAX_VALUE));
      trace("grabIram < ...");
      // REPLACE_EXISTING overwrites toFile if it already exists; the bytes are streamed to disk,
      // never held in a list.
      Files.copy(response, toFile, StandardCopyOption.REPLACE_EXISTING);
      return toFile;
    }
  }

  @Override
  public List<String> loadIram(int dpuId, Path toLoadPath) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadIram(" + dpuId + "," + toLoadPath + ")");
      // The file is posted as the request body at offset 0. The method always returns a new empty
      // list, so failures show up only as exceptions from the status check.
      JSONObject response = BasicRest.instance().postFile(
              httpRoot,
              toLoadPath,
              "dpu/memcopy/iram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", 0));

      trace("loadIram < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  @Override
  public List<String> loadIramWithTbit48(int dpuId, Path toLoadPath) throws CantConnectToDpuServiceException, DpuServiceException, IOException, TbitException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadIramWithTbit48(" + dpuId + "," + toLoadPath + ")");
      // Unlike loadIram, the file is not posted as is: it is read through a converter built with
      // (6, 8), and the resulting byte list is posted as binary.
      TbitToBinaryConverter converter = TbitToBinaryConverter.encodingFromTo(6, 8);
      List<Byte> data;
      // try-with-resources closes the file even when the converter throws TbitException or
      // IOException, and both exceptions reach the caller without being wrapped.
      try (InputStream inputStream = Files.newInputStream(toLoadPath)) {
        data = converter.readFromStream(inputStream);
      }

      JSONObject response = BasicRest.instance().postBinary(
              httpRoot,
              data,
              "dpu/memcopy/iram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", 0));

      trace("loadIramWithTbit48 < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  @Override
  public MemoryDump dumpMram(int dpuId, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("dumpMram(" + dpuId + "," + range + ")");
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/mram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", range.begin()),
              opt("length", guessRangeLength(range)));
      trace("dumpMram < ...");
      // MRAM dumps pass the range start straight through as the base address, with 4 and 4 as the
      // stream's last two arguments.
      return MemoryStream.fromInputStream(response, range.begin(), 4, 4);
    }
  }

  @Override
  public MemoryDump dumpMramDebug(int dpuId, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("dumpMramDebug(" + dpuId + "," + range + ")");
      // Same request as dumpMram against the "debug" path; the reply is read with the same stream
      // arguments.
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/debug",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", range.begin()),
              opt("length", guessRangeLength(range)));
      trace("dumpMramDebug < ...");
      return MemoryStream.fromInputStream(response, range.begin(), 4, 4);
    }
  }

  @Override
  public Path grabWram(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    // The temporary file is created in the default temp directory with the prefix "wram" and the
    // suffix ".bin"; deleting it is left to the caller.
    return grabWram(dpuId, createTemporaryFile("wram"));
  }

  @Override
  public Path grabWram(int dpuId, Path toFile) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("grabWram(" + dpuId + "," + toFile + ")");
      // WRAM is always copied over HTTP, even for local sessions, unlike grabMram and
      // grabMramDebug, which can ask the service to write the file itself.
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/wram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", 0),
              opt("length", Integer.MAX_VALUE));
      trace("grabWram < ...");
      Files.copy(response, toFile, StandardCopyOption.REPLACE_EXISTING);
      return toFile;
    }
  }

  @Override
  public MemoryDump dumpWram(int dpuId, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("dumpWram(" + dpuId + "," + range + ")");
      InputStream response = BasicRest.instance().expectBinary(
              httpRoot,
              "dpu/memcopy/wram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", range.begin()),
              opt("length", guessRangeLength(range)));
      trace("dumpWram < ...");
      // The base address handed to the stream is the range start times four, so a WRAM range
      // starting at 3 is labelled from address 12, while the request offset stays 3.
      return MemoryStream.fromInputStream(response, range.begin() * 4, 4, 4);
    }
  }

  @Override
  public Path grabMram(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    return grabMram(dpuId, createTemporaryFile("mram"));
  }

  @Override
  public Path grabMram(int dpuId, Path toFile) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("gramMram(" + dpuId + ")");
      // A remote service cannot reach the client's file system, so the bytes are streamed back and
      // written locally; a local session sends only the absolute path.
      if (remoteSession) {
        InputStream response = BasicRest.instance().expectBinary(
                httpRoot,
                "dpu/memcopy/mram",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("length", Integer.MAX_VALUE));
        Files.copy(response, toFile, StandardCopyOption.REPLACE_EXISTING);
      } else {
        // For local sessions the "mem2file" request carries the absolute target path, and the
        // reply is just a status that must be "ok" for toFile to be returned.
        JSONObject response = BasicRest.instance().expectObject(
                httpRoot,
                "dpu/mem2file/mram",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("length", Integer.MAX_VALUE),
                opt("path", toFile.toAbsolutePath().toString()));
        assertThatResponseMessageIsOk(response);
      }
      trace("grabMram < ...");
      return toFile;
    }
  }

  @Override
  public Path grabMramDebug(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    // Same temporary-file arrangement as grabWram, with the prefix "mram_dbg".
    return grabMramDebug(dpuId, createTemporaryFile("mram_dbg"));
  }

  @Override
  public Path grabMramDebug(int dpuId, Path toFile) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("gramMramDebug(" + dpuId + "," + toFile + ")");
      // Same local/remote split as grabMram, but against the "debug" memory paths.
      if (remoteSession) {
        InputStream response = BasicRest.instance().expectBinary(
                httpRoot,
                "dpu/memcopy/debug",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("length", Integer.MAX_VALUE));
        Files.copy(response, toFile, StandardCopyOption.REPLACE_EXISTING);
      } else {
        JSONObject response = BasicRest.instance().expectObject(
                httpRoot,
                "dpu/mem2file/debug",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("length", Integer.MAX_VALUE),
                opt("path", toFile.toAbsolutePath().toString()));
        assertThatResponseMessageIsOk(response);
      }
      trace("grabMramDebug < ...");
      return toFile;
    }
  }

  @Override
  public List<String> loadMram(int dpuId, Path toLoadPath) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadMram(" + dpuId + "," + toLoadPath + ")");
      JSONObject response;
      // Remote sessions upload the file content; local sessions use "file2mem" and send only the
      // absolute path of the file to load.
      if (remoteSession) {
        response = BasicRest.instance().postFile(
                httpRoot,
                toLoadPath,
                "dpu/memcopy/mram",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0));
      } else {
        response = BasicRest.instance().expectObject(
                httpRoot,
                "dpu/file2mem/mram",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("path", toLoadPath.toAbsolutePath().toString()));
      }
      trace("loadMram < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  @Override
  public List<String> loadMramDebug(int dpuId, Path toLoadPath) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadMramDebug(" + dpuId + "," + toLoadPath + ")");
      JSONObject response;
      if (remoteSession) {
        response = BasicRest.instance().postFile(
                httpRoot,
                toLoadPath,
                "dpu/memcopy/debug",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0));
      } else {
        // Local variant of the debug load: only the absolute path is sent, and the status check
        // gives the outcome.
        response = BasicRest.instance().expectObject(
                httpRoot,
                "dpu/file2mem/debug",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("offset", 0),
                opt("path", toLoadPath.toAbsolutePath().toString()));
      }
      trace("loadMramDebug < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  @Override
  public List<String> loadWram(int dpuId, Path toLoadPath) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadWram(" + dpuId + "," + toLoadPath + ")");
      // WRAM is always uploaded as file content, whatever the session locality.
      JSONObject response = BasicRest.instance().postFile(
              httpRoot,
              toLoadPath,
              "dpu/memcopy/wram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", 0));
      trace("loadWram < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  @Override
  public void writeWram(int dpuId, int offset, int data) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("writeWram(" + dpuId + "," + offset + "," + data + ")");
      // The int is turned into bytes by Longword, and those bytes are posted to WRAM at the given
      // offset; byte order is whatever Longword.getByteList produces.
      Longword asBytes = Longword.fromInteger(data);
      JSONObject response = BasicRest.instance().postBinary(
              httpRoot,
              asBytes.getByteList(),
              "dpu/memcopy/wram",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("offset", offset));
      trace("writeWram < "+response);
      assertThatResponseMessageIsOk(response);
    }
  }

  //--------------------------------------------------------------------------
  //  Steering methods
  //--------------------------------------------------------------------------

  @Override
  public void attachStop(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stop(" + dpuId + ")");
      // Despite the method name, the request goes to "dpu/stop", and the trace labels it "stop".
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/stop",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("stop < " + response);

      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void attachResume(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("resume(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/resume",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("resume < " + response);

      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public DpuRunStatus attachPoll(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("attach_poll(" + dpuId + ")");
      // Same decoding as poll, but through the "attach_poll" path used for attached DPUs.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/attach_poll",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("attach_poll < " + response);
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  //--------------------------------------------------------------------------
  //  Loading methods
  //--------------------------------------------------------------------------

  @Override
  public List<Longword> getLongwordsFromWram(int dpuId, int offset, int count) throws CantConnectToDpuServiceException, DpuServiceException {
    // Holding the monitor while calling dumpWram is fine because Java monitors are re-entrant: the
    // nested synchronized block is entered again by the same thread.
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getLongwordsFromWram(" + dpuId + "," + offset + "," + count + ")");
      List<Longword> result = new ArrayList<>();
      // The inclusive end is offset + count - 1, so offset 10 and count 4 give the range 10..13,
      // and guessRangeLength turns that into 13 - 10 + 1 = 4.
      MemoryDump memoryDump = dumpWram(
              dpuId,
              MemoryRange.aMemoryRange()
                .startingAtPosition(offset)
                .endingAtPosition(offset + count - 1));
      MemoryData eachData = memoryDump.next();
      try {
        // Reads entries until next() returns null; each value is narrowed to an int and wrapped as
        // a Longword.
        while (eachData != null) {
          result.add(Longword.fromInteger(eachData.value().intValue()));
          eachData = memoryDump.next();
        }
      } finally {
        // The finally block closes the dump even if converting an entry throws, so the response
        // stream is released on every path.
        memoryDump.close();
      }
      trace("getLongwordsFromWram < listsize=" + result.size());
      // The caller gets a read-only view; trying to add to it throws
      // UnsupportedOperationException.
      return Collections.unmodifiableList(result);
    }
  }

  @Override
  public LoadedProgramInfo loadProgram(int dpuId, Path path) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("loadProgram(" + dpuId + "," + path + ")");
      JSONObject response;
      // Both branches post the program file; for local sessions the absolute path is also sent as
      // "name".
      if (remoteSession) {
        response = BasicRest.instance().postFile(
                httpRoot,
                path,
                "dpu/program",
                opt("sid", session.getSessionId()),
                opt("id", dpuId));
      } else {
        response = BasicRest.instance().postFile(
                httpRoot,
                path,
                "dpu/program",
                opt("sid", session.getSessionId()),
                opt("id", dpuId),
                opt("name", path.toAbsolutePath().toString()));
      }
      trace("loadProgram < " + response);
      return unwrapOrThrow(response, LoadedProgramInfo::from);
    }
  }

  @Override
  public LoadedProgramInfo attachProgram(int dpuId, Path path) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("attachProgram(" + dpuId + "," + path + ")");
      // Posts the program file to "dpu/attach" without the local "name" option that loadProgram
      // adds, and decodes the same LoadedProgramInfo reply.
      JSONObject response = BasicRest.instance().postFile(
              httpRoot,
              path,
              "dpu/attach",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("attachProgram < " + response);
      return unwrapOrThrow(response, LoadedProgramInfo::from);
    }
  }

  @Override
  public ProgramSymbols getProgramSymbols(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getProgramSymbols(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/syms",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("getProgramSymbols < " + response);
      return unwrapOrThrow(response, ProgramSymbols::from);
    }
  }

  @Override
  public List<String> setBreakpoint(int dpuId, int pc, boolean state) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("setBreakpoint(" + dpuId + "," + pc + "," + state + ")");
      // Toggles a breakpoint at a raw pc through "dpu/fbreak", separate from the id-based
      // breakpoints of the debug/break paths; it always returns a new empty list.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/fbreak",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("pc", pc),
              opt("state", state));

      trace("setBreakpoint < " + response);
      assertThatResponseMessageIsOk(response);
      return new ArrayList<>();
    }
  }

  //--------------------------------------------------------------------------
  //  Debugger methods
  //--------------------------------------------------------------------------

  @Override
  public void cleanDebugInfoFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("cleanDebugInfoFor(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/clean",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("cleanDebugInfoFor < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public List<Type> getDefinedTypesFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getDefinedTypesFor(" + dpuId + ")");
      // The only call here that expects a JSON array; it is turned back into text and parsed by
      // DebugType, and the trace records the DPU id rather than the reply.
      JSONArray response = BasicRest.instance().expectArray(
              httpRoot,
              "dpu/debug/types",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getDefinedTypesFor < " + dpuId);
      return DebugType.fromJsonStringToJavaList(response.toString());
    }
  }

  @Override
  public TypedValue getVariableDebug(
          int dpuId,
          String varName,
          int threadId,
          VariableScope ... withinScope) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      String pc = "''";
      String sp = "''";
      // Only the first scope is used; with no scope, or a null array, pc and sp are both sent as
      // the two characters '', giving the service an empty scope.
      if (withinScope != null && withinScope.length != 0) {
        pc = String.valueOf(withinScope[0].pc());
        sp = String.valueOf(withinScope[0].sp());
      }

      // The options are collected into an array so the same values can be traced and then passed
      // as the request's varargs.
      BasicRest.Option[] params = {
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId),
              opt("varname", varName),
              opt("pc", pc),
              opt("sp", sp)
      };
      trace("getVariableDebug(" + dpuId + "," + varName + "," + threadId + ",pc=" + pc + ",sp=" + sp + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/variable/get",
              params);

      trace("getVariableDebug < " + response);
      return unwrapOrThrow(response, DebugStructures::typedValueFrom);
    }
  }

  @Override
  public List<TypedVariables.TypedVariable> getVariableListDebug(
          int dpuId,
          int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getVariableListDebug(" + dpuId + "," + threadId);
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/variable/list",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("getVariableListDebug < " + response);
      // The decoded TypedVariables wrapper is turned into a plain Java list before it is returned.
      return unwrapOrThrow(response, TypedVariables::from).toJavaList();
    }
  }

  @Override
  public Backtrace backtrace(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("backtrace(" + dpuId + "," + threadId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/backtrace",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("backtrace < " + response);
      return unwrapOrThrow(response, Backtrace::from);
    }
  }

  //--------------------------------------------------------------------------
  //  Runtime Execution methods
  //--------------------------------------------------------------------------

  @Override
  public StackInfo getStackInfo(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getStackInfo(" + dpuId + "," + taskletId + ")");
      // The tasklet id travels as "taskletid" here, while getMailbox sends its tasklet id under
      // "tid".
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/stack",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("taskletid", taskletId));

      trace("getStackInfo < " + response);
      return unwrapOrThrow(response, StackInfo::from);
    }
  }

  @Override
  public List<Integer> getWaitQueue(int dpuId, int entry) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getWaitQueue(" + dpuId + "," + entry + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/waitqueue",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("entry", entry));

      trace("getWaitQueue < " + response);
      return unwrapOrThrow(response, WaitQueue::from).toJavaList();
    }
  }

  @Override
  public SyncStructure getSyncStructure(int dpuId, String entry, SyncStructureCommand command) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getSyncStructure(" + dpuId + "," + entry + "," + command + ")");
      // The command object's string form is appended to the path, so it must print as a valid path
      // segment under "dpu/rte/info/".
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/" + command,
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("entry", entry));

      trace("getSyncStructure < " + response);
      return unwrapOrThrow(response, SyncStructure::from);
    }
  }

  @Override
  public Map<String,Boolean> getMutexes(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getMutexes(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/mutex",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getMutexes < " + response);
      // Mutex state comes back as a map from mutex name to a boolean, converted from the decoded
      // MutexStatus.
      return unwrapOrThrow(response, MutexStatus::from).toJavaMap();
    }
  }

  @Override
  public HeapPointerInfo getHeapPointer(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getHeapPointer(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/heap",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getHeapPointer < " + response);
      return unwrapOrThrow(response, HeapPointerInfo::from);
    }
  }

  @Override
  public MboxInfo getMailbox(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getMailbox(" + dpuId + "," + taskletId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/mailbox",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", taskletId));

      trace("getMailbox < " + response);
      return unwrapOrThrow(response, MboxInfo::from);
    }
  }

  private List<String> getSyncStructureIds(int dpuId, String type) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getSyncStructureIds(" + dpuId + "," + type + ")");
      // The type name is placed inside the path, so "semaphore" asks "dpu/rte/info/semaphore/ids"
      // and "barrier" asks "dpu/rte/info/barrier/ids".
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/" + type + "/ids",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getSyncStructureIds < " + response);
      return unwrapOrThrow(response, ResourceIds::from).toJavaList();
    }
  }

  @Override
  public List<String> getSemaphoreIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    // Delegates with the type name "semaphore"; locking and the session check happen in the
    // helper.
    return getSyncStructureIds(dpuId, "semaphore");
  }

  @Override
  public List<String> getBarrierIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    // Delegates with the type name "barrier", sharing the same ResourceIds decoding.
    return getSyncStructureIds(dpuId, "barrier");
  }

  @Override
  public List<Integer> getTaskletList(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getTaskletList(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/rte/info/tasklet/ids",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getTaskletList < " + response);
      return unwrapOrThrow(response, TaskletList::from).toJavaList();
    }
  }

  //--------------------------------------------------------------------------
  //  Stepping methods
  //--------------------------------------------------------------------------

  @Override
  public DpuRunStatus stepOver(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stepOver(" + dpuId + "," + threadId);
      // The four step methods differ only in the last path segment (over, into, out, once) and
      // return the run status reached after the step.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/step/over",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("stepOver < " + response);
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  @Override
  public DpuRunStatus stepInto(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stepInto(" + dpuId + "," + threadId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/step/into",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("stepInto < " + response);
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  @Override
  public DpuRunStatus stepOut(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stepOut(" + dpuId + "," + threadId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/step/out",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("stepOut < " + response);
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  @Override
  public DpuRunStatus stepOnce(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stepOnce(" + dpuId + "," + threadId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/step/once",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));

      trace("stepOnce < " + response);
      return unwrapOrThrow(response, DpuRunStatusFactory.asJsonTrait());
    }
  }

  //--------------------------------------------------------------------------
  //  Breakpoints methods
  //--------------------------------------------------------------------------

  @Override
  public int setBreakpointAt(
          int dpuId,
          int location,
          boolean activate,
          List<Integer> observedThreads,
          String condition) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      // buildThreadListOption is called once for the trace and again for the request; the list
      // must be non-null in both.
      trace("setBreakpointAt(" + dpuId + "," + location + "," + activate + "," + buildThreadListOption(observedThreads) + "," + condition + ")");
      // The condition travels as the POST body, with null sent as an empty string, while pc, state
      // and thread list are query options; the new breakpoint id is taken from the reply.
      JSONObject response = BasicRest.instance().postAndExpectObject(
              httpRoot,
              condition == null ? "" : condition,
              "dpu/debug/break/set",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("pc", location),
              opt("state", activate),
              opt("tids", buildThreadListOption(observedThreads)));

      trace("setBreakpointAt < " + response);
      return unwrapOrThrow(response, BreakpointIds::breakpointIdFrom);
    }
  }

  @Override
  public void removeBreakpoint(int dpuId, int breakPointId, List<Integer> observedThreads) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("removeBreakpoint(" + dpuId + "," + breakPointId + "," + buildThreadListOption(observedThreads) + ")");
      // Deletes one breakpoint by id for the listed threads; an empty thread list is sent as ''.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/break/del",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("bid", breakPointId),
              opt("tids", buildThreadListOption(observedThreads)));

      trace("removeBreakpoint < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void removeAllBreakpoints(int dpuId, List<Integer> observedThreads) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("removeAllBreakpoints(" + dpuId + "," + buildThreadListOption(observedThreads) + ")");
      // Same path as removeBreakpoint, but the id is the two characters '', which this method uses
      // to remove every breakpoint for the listed threads.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/break/del",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("bid", "''"),
              opt("tids", buildThreadListOption(observedThreads)));

      trace("removeAllBreakpoints < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public Map<Integer,BreakpointList.Breakpoint> listBreakpoints(int dpuId, List<Integer> observedThreads) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("listBreakpoints(" + dpuId + "," + buildThreadListOption(observedThreads) + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/break/list",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tids", buildThreadListOption(observedThreads)));

      trace("listBreakpoints < " + response);
      // The decoded list comes back as a map keyed by integer breakpoint id.
      return unwrapOrThrow(response, BreakpointList::from).toJavaMap();
    }
  }

  @Override
  public void manageBreakpointState(int dpuId, int breakpointId, boolean shouldBeEnabled) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("manageBreakpointState(" + dpuId + "," + breakpointId + "," + shouldBeEnabled + ")");
      // Uses the same "break/set" path as setBreakpointAt, but sends an existing breakpoint id
      // "bid" instead of a pc, with no body and no thread list, so only the enabled state changes.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/break/set",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("bid", breakpointId),
              opt("state", shouldBeEnabled));

      trace("manageBreakpointState < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public List<Integer> getBreakpointsAt(int dpuId,int location) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getBreakpointsAt(" + dpuId + "," + location + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/break/list/pc",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("pc", location));

      trace("getBreakpointsAt < " + response);
      // Returns the ids of all breakpoints set at one pc, possibly several, as a Java list.
      return unwrapOrThrow(response, BreakpointIds::from).asJavaList();
    }
  }

  //--------------------------------------------------------------------------
  //  Source level debugger methods
  //--------------------------------------------------------------------------

  @Override
  public Map<Integer,String> getFileMapping(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getFileMapping(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/files",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getFileMapping < " + response + ")");
      // The file list becomes a map from integer file id to file name; those ids are what
      // getInstructionAddressForSourceLocation takes as fileId.
      return unwrapOrThrow(response, FileList::from).toJavaMap();
    }
  }

  @Override
  public List<FunctionInfo> getFunctionsFrom(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getFunctionsFrom(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/function/list",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("getFunctionsFrom < " + response);
      return unwrapOrThrow(response, FunctionInfos::from).toJavaList();
    }
  }

  @Override
  public int getInstructionAddressForSourceLocation(
          int dpuId,
          int fileId,
          int lineNumber,
          int columnNumber) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getInstructionAddressForSourceLocation(" + dpuId + "," + fileId + "," + lineNumber + "," + columnNumber + ")");
      // Shares "dpu/debug/source/locate" with the reverse lookup below; sending fileid, lineno and
      // colno instead of pc selects the source-to-address direction.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/source/locate",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("fileid", fileId),
              opt("lineno", lineNumber),
              opt("colno", columnNumber));

      trace("getInstructionAddressForSourceLocation < " + response);
      return unwrapOrThrow(response, DebugStructures::instructionAddressFrom);
    }
  }

  @Override
  public SourceLocation getSourceLocationForInstructionAddress(
          int dpuId,
          int location) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getSourceLocationForInstructionAddress(" + dpuId + "," + location + ")");
      // Sending only pc on the same locate path asks for the source location of an instruction
      // address.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/debug/source/locate",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("pc", location));

      trace("getSourceLocationForInstructionAddress < " + response);
      return unwrapOrThrow(response, DebugStructures::sourceLocationFrom);
    }
  }

  @Override
  public int evaluateExpression(
          int dpuId,
          String expression,
          int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("evaluateExpression(" + dpuId + "," + expression + "," + threadId + ")");
      // The expression text goes in the POST body, so it needs no escaping as a query option; the
      // result is read as an int through IntValue.
      JSONObject response = BasicRest.instance().postAndExpectObject(
              httpRoot,
              expression,
              "dpu/debug/eval",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("tid", threadId));
      trace("evaluateExpression < " + response);
      return unwrapOrThrow(response, IntValue::from).value();
    }
  }

  @Override
  public boolean fetchAndClearNotifyInterrupt(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("fetchAndClearNotifyInterrupt(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/fetch_clear_notify",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));
      trace("fetchAndClearNotifyInterrupt < " + response);
      // Reading the flag also clears it on the service side, so a second call returns false until
      // the DPU signals again.
      NotifyResponse notifyResponse = unwrapOrThrow(response, NotifyResponse::from);
      return notifyResponse.notified();
    }
  }

  @Override
  public ServiceReport doServiceReport(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("doServiceReport(" + dpuId + ")");
      // Uses the admin path but still sends the session and DPU ids, unlike shutdownService and
      // echo.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "admin/report",
              opt("sid", session.getSessionId()),
              opt("id", dpuId));

      trace("doServiceReport < " + response);
      return unwrapOrThrow(response, ServiceReport::from);
    }
  }

  @Override
  public void startStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("startStdoutLogcat(" + dpuId + ")");
      // Start and stop both name the "stdout" source, the same one getStdoutLogcatMessages reads
      // through getMessagesOfType.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/log/start",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("source", "stdout"));

      trace("startStdoutLogcat < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  @Override
  public void stopStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("stopStdoutLogcat(" + dpuId + ")");
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/log/stop",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("source", "stdout"));

      trace("stopStdoutLogcat < " + response);
      assertThatResponseMessageIsOk(response);
    }
  }

  private List<String> getMessagesOfType(String type, int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    synchronized (this) {
      assertThatSessionIsOkOrThrow();
      trace("getMessagesOfType(" + type + "," + dpuId + ")");
      // The source name is sent as "source"; the reply is decoded as DpuLogMessages and handed
      // back as a plain list of strings.
      JSONObject response = BasicRest.instance().expectObject(
              httpRoot,
              "dpu/log/get",
              opt("sid", session.getSessionId()),
              opt("id", dpuId),
              opt("source", type));

      trace("getMessagesOfType < " + response);
      DpuLogMessages messages = unwrapOrThrow(response, DpuLogMessages::from);
      return messages.toJavaList();
    }
  }

  @Override
  public List<String> getStdoutLogcatMessages(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
    // Passes "stdout" as the source, matching startStdoutLogcat and stopStdoutLogcat.
    return getMessagesOfType("stdout", dpuId);
  }

  /**
   * Builds one named request option; the generic value lets ints, booleans, strings and enums be
   * passed without converting them first.
   */
  private <T> BasicRest.Option opt(String field, T value) {
    return BasicRest.Option.anOption()
            .called(field)
            .setTo(value);
  }

  private int guessRangeLength(MemoryRange range) {
    // A range with an end gives an inclusive length, e.g. begin 16 and end 31 give 31 - 16 + 1 =
    // 16; a range without an end asks for Integer.MAX_VALUE and leaves the real length to the
    // service.
    if (range.specifiesAnEnd()) {
      return range.end().intValue() - range.begin() + 1;
    }
    return Integer.MAX_VALUE;
  }

  private static Path createTemporaryFile(String nameAsPrefix) throws IOException {
    // Files.createTempFile makes a new empty file in the default temp directory with a unique
    // name, such as a "wram" prefix plus a generated part and ".bin".
    return Files.createTempFile(nameAsPrefix, ".bin");
  }

  private String buildThreadListOption(List<Integer> threads) {
    StringBuilder result = new StringBuilder();
    // An empty list becomes the two characters '', which the service receives as "no threads"; a
    // non-empty list is joined with commas, so [1, 3, 5] gives "1,3,5" with no trailing comma.
    if (threads.isEmpty()) {
      result.append("''");
    } else {
      String sep = "";
      for (int eachThread : threads) {
        result.append(sep).append(eachThread);
        sep = ",";
      }
    }
    return result.toString();
  }
}
