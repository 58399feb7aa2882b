package com.melronor.ima.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of the server. The body is read in full and the stream closed when the Response is
 * made; asJSONObject() parses it. A body that could not be read or is not a JSON object is an
 * HttpException, and a refused session (return_code "3006") is a ResponseException.
 */
public class Response {

    /**
     * The return_code the server gives when it refuses the authtoken.
     */
    private static final String AUTH_FAILED_CODE = "3006";

    /**
     * This stays -1 for a Response read from a bare stream, which has no HTTP status.
     */
    private int statusCode = -1;
    private String body;
    private IOException readError;

    public Response(HttpResponse response) {
        statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // A reply without an entity gets an empty body, which asJSONObject then reports as not a
        // JSON object.
        if (entity == null) {
            body = "";
            return;
        }
        // A read failure is kept rather than thrown, so the constructor never fails; asJSONObject
        // rethrows it as an HttpException.
        try {
            body = read(entity.getContent());
        } catch (IOException e) {
            readError = e;
        }
    }

    public Response(InputStream stream) {
        try {
            body = read(stream);
        } catch (IOException e) {
            readError = e;
        }
    }

    /**
     * The stream is closed even when reading fails, and the bytes are decoded as UTF-8.
     */
    private static String read(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    public JSONObject asJSONObject() throws HttpException {
        if (readError != null) {
            throw new HttpException(readError.getMessage(), readError, statusCode);
        }
        JSONObject object;
        try {
            object = new JSONObject(body);
        } catch (JSONException e) {
            throw new HttpException("The reply is not a JSON object: " + body, e, statusCode);
        }
        // This is checked only after a successful parse, so a refused session never comes back as
        // a normal object.
        if (AUTH_FAILED_CODE.equals(object.optString("return_code"))) {
            throw new ResponseException(object.optString("return_message"), statusCode);
        }
        return object;
    }
}
