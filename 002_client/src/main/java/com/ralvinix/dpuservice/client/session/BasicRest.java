/*
 * Sends GET and POST requests through the Unirest library to paths under a caller-supplied HTTP
 * root, and turns the replies into JSON objects, arrays, text or byte streams. The private
 * builders join root and path with "/", attach any Option pairs as query parameters and, for
 * POSTs, set the body; the package-level expect and post methods then send the request. Any status
 * other than 200 becomes a DpuServiceException, with the body's "message" used where it can be
 * read, and a Unirest transport failure becomes a CantConnectToDpuServiceException.
 */
package com.ralvinix.dpuservice.client.session;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicRest {
    /**
     * The shared instance has no fields, so every request goes through Unirest's static entry
     * points and its global settings.
     */
    private static final BasicRest rest = new BasicRest();
    static {
        // Runs once when the class loads, before any request is made: the first argument is the
        // connection timeout in milliseconds (10 seconds) and the second is the socket timeout,
        // here 0.
        Unirest.setTimeouts(10000L, 0L);
    }

    public static BasicRest instance() {
        return rest;
    }

    /**
     * Name and value pair sent as one query parameter, e.g. anOption().called("sid").setTo(42)
     * adds sid=42 to the request URL; both fields stay null until set.
     */
    public static class Option {
        String name;
        String value;

        static Option anOption() {
            return new Option();
        }

        Option called(String name) {
            this.name = name;
            return this;
        }

        <T> Option setTo(T value) {
            // The value is stored in its toString() form, so passing null throws
            // NullPointerException here.
            this.value = value.toString();
            return this;
        }
    }

    /**
     * Builds the GET request to httpRoot + "/" + path without sending it; options are applied in
     * array order, each adding one query parameter.
     */
    private static HttpRequest getRequestTo(String httpRoot, String path, Option... options) {
        HttpRequest request = Unirest.get(httpRoot + "/" + path);
        for (Option eachOption : options) {
            // The returned request is kept so that later options chain onto it.
            request = request.queryString(eachOption.name, eachOption.value);
        }
        return request;
    }

    /**
     * Same as getRequestTo but as a POST whose body is the given text; the body is set before the
     * query parameters are added.
     */
    private static HttpRequest postRequestTo(String httpRoot, String text, String path, Option... options) {
        HttpRequestWithBody request = Unirest.post(httpRoot + "/" + path);
        request.body(text);

        // add http request data options
        for (Option eachOption : options) {
            request = request.queryString(eachOption.name, eachOption.value);
        }

        return request;
    }

    /**
     * Unboxes the list into a byte array of the same length, e.g. [1, 2, 3] becomes a 3-byte body;
     * a null element throws NullPointerException while unboxing.
     */
    private static HttpRequest postBinaryTo(String httpRoot, List<Byte> bytes, String path, Option... options) {
        HttpRequestWithBody request = Unirest.post(httpRoot + "/" + path);

        byte[] bodyArray = new byte[bytes.size()];
        for (int i=0;i<bytes.size();i++)
            bodyArray[i] = bytes.get(i).byteValue();
        request.body(bodyArray);

        // add http request data options
        for (Option eachOption : options) {
            request = request.queryString(eachOption.name, eachOption.value);
        }

        return request;
    }

    /**
     * Reads the whole file into memory before the request is built, so a read failure surfaces as
     * DpuServiceException and no request is created.
     */
    private static HttpRequest postBinaryFileTo(String httpRoot, Path source, String path, Option...options) throws DpuServiceException {
        HttpRequestWithBody request = Unirest.post(httpRoot + "/" + path);

        byte[] buffer = loadFileIntoBytes(source);
        request.body(buffer);

        // add http request data options
        for (Option eachOption : options) {
            request = request.queryString(eachOption.name, eachOption.value);
        }

        return request;
    }

    /**
     * The message of the thrown exception names only the path of the file that could not be read.
     */
    private static byte[] loadFileIntoBytes(Path source) throws DpuServiceException {
        try {
            return Files.readAllBytes(source);
        } catch (IOException e) {
            throw new DpuServiceException("could not read file '" + source + "'");
        }
    }

    /**
     * GETs path and returns the reply body as one JSON object. A non-200 reply throws
     * DpuServiceException holding the body's "message" string if there is one, otherwise "DPU
     * service error " plus the status text; a failure inside Unirest, such as no connection,
     * becomes CantConnectToDpuServiceException.
     */
    JSONObject expectObject(String httpRoot, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = getRequestTo(httpRoot, path, options);

        try {
            HttpResponse<JsonNode> response = request.asJson();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                JSONObject object = response.getBody().getObject();
                if (object != null) {
                    // optString with a null default returns null when the key is absent, which
                    // lets the fallback message below be reached.
                    String report = object.optString("message", null);
                    if (report != null)
                        throw new DpuServiceException(report);
                }
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            }

            return response.getBody().getObject();

        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Same flow as expectObject, but on success the body is returned as a JSON array; error bodies
     * are still read as an object to look for "message".
     */
    JSONArray expectArray(String httpRoot, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = getRequestTo(httpRoot, path, options);

        try {
            HttpResponse<JsonNode> response = request.asJson();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                JSONObject object = response.getBody().getObject();
                if (object != null) {
                    String report = object.optString("message", null);
                    if (report != null)
                        throw new DpuServiceException(report);
                }
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            }

            return response.getBody().getArray();

        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Returns the raw body stream unread. On a non-200 status the body is not inspected, so the
     * exception holds only the status text.
     */
    InputStream expectBinary(String httpRoot, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = getRequestTo(httpRoot, path, options);

        try {
            HttpResponse<InputStream> response = request.asBinary();
            if (httpResponseIsNotSuccess(response.getStatus()))
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            return response.getRawBody();
        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Same GET flow returning the body as a string; as in expectBinary, errors report only the
     * status text.
     */
    String expectText(String httpRoot, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = getRequestTo(httpRoot, path, options);

        try {
            HttpResponse<String> response = request.asString();
            if (httpResponseIsNotSuccess(response.getStatus()))
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            return response.getBody();
        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * POST counterpart of expectObject: sends text as the body and maps errors in the same way.
     */
    JSONObject postAndExpectObject(String httpRoot, String text, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = postRequestTo(httpRoot, text, path, options);

        try {
            HttpResponse<JsonNode> response = request.asJson();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                JSONObject object = response.getBody().getObject();
                if (object != null) {
                    String report = object.optString("message", null);
                    if (report != null)
                        throw new DpuServiceException(report);
                }
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            }

            return response.getBody().getObject();
        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Sends text and returns the reply as a string. On a non-200 status the body is parsed as JSON
     * to find a server message, and when that fails the status text is used instead.
     */
    String postAndExpectText(String httpRoot, String text, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = postRequestTo(httpRoot, text, path, options);

        try {
            HttpResponse<String> response = request.asString();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                try {
                    JSONObject object = new JSONObject(response.getBody());
                    // getString throws JSONException rather than returning null when "message" is
                    // absent or the body is not JSON, so those cases end in the catch below.
                    String report = object.getString("message");
                    if (report != null)
                        throw new DpuServiceException(report);
                    throw new DpuServiceException("DPU service error " + response.getStatusText());
                } catch (JSONException je) {
                    throw new DpuServiceException("DPU service error " + response.getStatusText());
                }
            }

            return response.getBody();
        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Posts the bytes as the body and expects a JSON object back, with the same error mapping as
     * expectObject.
     */
    JSONObject postBinary(String httpRoot, List<Byte> data, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        HttpRequest request = postBinaryTo(httpRoot, data, path, options);

        try {
            HttpResponse<JsonNode> response = request.asJson();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                JSONObject object = response.getBody().getObject();
                if (object != null) {
                    String report = object.optString("message", null);
                    if (report != null)
                        throw new DpuServiceException(report);
                }
                throw new DpuServiceException("DPU service error " + response.getStatusText());
            }

            return response.getBody().getObject();
        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Checks up front that source exists, is a regular file and is readable, and fails with a
     * generic "failed to open file" before any file read or network call.
     */
    JSONObject postFile(String httpRoot, Path source, String path, Option... options) throws CantConnectToDpuServiceException, DpuServiceException {
        if (!Files.exists(source) || !Files.isRegularFile(source) || !Files.isReadable(source))
            throw new DpuServiceException("failed to open file");

        try {
            // Building the request reads the file, so a read error throws DpuServiceException out
            // of this try, which catches only UnirestException.
            HttpRequest request = postBinaryFileTo(httpRoot, source, path, options);

            HttpResponse<JsonNode> response = request.asJson();
            if (httpResponseIsNotSuccess(response.getStatus())) {
                JSONObject object = response.getBody().getObject();

                // Stays empty when no message is found, so the thrown text is then the status text
                // alone.
                String maybeServerErrorMessage = "";
                if (object != null) {
                    String report = object.optString("message", null);
                    if (report != null)
                        maybeServerErrorMessage = report;
                }
                // Any server message is appended directly after the status text, not used in its
                // place as in the other methods.
                throw new DpuServiceException("DPU service error " + response.getStatusText() + maybeServerErrorMessage);
            }

            return response.getBody().getObject();

        } catch (UnirestException e) {
            throw new CantConnectToDpuServiceException(e);
        }
    }

    /**
     * Only 200 counts as success, so every other code, including other 2xx codes such as 201 or
     * 204, is treated as an error by all callers.
     */
    private static boolean httpResponseIsNotSuccess(int status) {
        return status != 200;
    }
}
