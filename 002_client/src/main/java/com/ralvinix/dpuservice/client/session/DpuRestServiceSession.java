package com.ralvinix.dpuservice.client.session;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.SessionId;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A basic REST implementation of the DPU service client API.
 *
 * For instance, with raw parameters for connecting the DPU service:
 *
 *      DpuServiceSessionApi serviceSession = new DpuRestServiceSession("dpu-service.example", 8080);
 *
 * The session is ended via the serviceSession.end() call, which disconnects from the service.
 */
public final class DpuRestServiceSession implements DpuServiceSessionApi {
    /**
     * Assigned once from the connect reply and sent as the 'sid' parameter on disconnect and
     * keepalive.
     */
    private final Integer sessionId;
    private final String httpRoot;
    private final boolean isLocal;

    int getSessionId() {
        return sessionId;
    }

    /**
     * Initialize a session and connect to the DPU service.
     *
     * @param host the host name or IP address of the DPU service.
     * @param port the port on the remote host on which the service operates.
     */
    public DpuRestServiceSession(String host, int port) throws CantConnectToDpuServiceException, DpuServiceException {
        this("http://" + host + ":" + port);
    }

    /**
     * Initialize a session and connect to the DPU service.
     *
     * @param httpRoot the root of service http requests, including the URL, port and any prefix.
     */
    public DpuRestServiceSession(String httpRoot) throws CantConnectToDpuServiceException, DpuServiceException {
        this.httpRoot = httpRoot;

        // The connect request goes first. If it fails, the constructor throws before isLocal and
        // sessionId are set.
        JSONObject object = BasicRest.instance().expectObject(httpRoot, "connect");
        try {
            // URL parsing and host resolution failures are IOExceptions and are rethrown as
            // DpuServiceException.
            this.isLocal = checkIfSessionIsLocal();
            SessionId response = SessionId.from(object);
            this.sessionId = response.sid();
        } catch (IOException e) {
            throw new DpuServiceException("could not initialize session: " + e);
        }
    }

    String httpRoot() {
        return httpRoot;
    }

    boolean isLocal() {
        return isLocal;
    }

    private boolean checkIfSessionIsLocal() throws IOException {
        // Local means the service host resolves to the same address as this machine's host name. A
        // service reached at a loopback address counts as remote when the host name resolves
        // elsewhere.
        String localAddress = InetAddress.getLocalHost().getHostAddress();
        String httpAddress = InetAddress.getByName(new URL(httpRoot).getHost()).getHostAddress();
        return Objects.equals(localAddress, httpAddress);
    }

    /**
     * A failed disconnect is printed but never thrown, so end() can be called during cleanup
     * without its own handling.
     */
    @Override
    public void end() {
        try {
            BasicRest.instance().expectText(httpRoot, "/disconnect", BasicRest.Option.anOption().called("sid").setTo(sessionId));
        } catch (CantConnectToDpuServiceException | DpuServiceException e) {
            e.printStackTrace();
            System.out.println("Warning: disconnect from server failed!");
        }
    }

    /**
     * Follows the same non-throwing policy as end().
     */
    void keepAlive() {
        try {
            BasicRest.instance().expectText(httpRoot, "/keepalive", BasicRest.Option.anOption().called("sid").setTo(sessionId));
        } catch (CantConnectToDpuServiceException | DpuServiceException e) {
            e.printStackTrace();
            System.out.println("Warning: keepalive to server failed!");
        }
    }
}
