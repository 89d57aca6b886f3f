/*
 * Reaches the web API over HttpURLConnection, keeping the sign-in token in the default
 * SharedPreferences. buildUrl joins the configured address and a path. sendRequest sends
 * form-encoded parameters and checks the status, then parses the answer with the caller's
 * listener. When the token is missing, or a call is refused with 401, sendRequest gets a new one
 * through refreshToken. refreshToken posts this installation's id to the token endpoint and stores
 * the access_token it gets back. AppUtils.getAuthorizationHeader then reads that stored token for
 * every authorized call.
 */
package app.core.db.service;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.util.AppUtils;

import com.belsanex.shared.App;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.service.IParseJsonListener;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Calls to the web API: its address from the app settings, form-encoded requests carrying the
 * sign-in token, and the sign-in itself.
 */
public class AuthService {
    /**
     * Preference key of the stored token: refreshToken writes it, sendRequest checks it before an
     * authorized call, and AppUtils.getAuthorizationHeader reads it into the header.
     */
    public static final String PREF_AUTH_TOKEN = "pref_auth_token";
    /**
     * Applied separately to connecting and to each blocking read, so one call can take longer than
     * 15 seconds in all.
     */
    static final int TIMEOUT_MS = 15000;

    /** The API address setting (Preferences.KEY_API_URL) followed by relativePath. */
    public static String buildUrl(String relativePath) {
        // The path is appended as it is, with no separator added, so any slash between the address
        // and the path must already be in one of them.
        return PreferenceManager.getDefaultSharedPreferences(App.mContext)
                .getString(Preferences.KEY_API_URL, Preferences.DEFAULT_API_URL) + relativePath;
    }

    /**
     * Refuses (throwIfMissing) an event whose team, game or player has no API id yet.
     *
     * @return whether the id is there
     */
    public static boolean ensureOwnership(String idName, String entityName, Long id, Guid creatorGuid, boolean throwIfMissing)
            throws ServiceCallException {
        if (id != null) {
            return true;
        }
        // With throwIfMissing false the caller gets false and decides for itself to hold the event
        // back.
        if (throwIfMissing) {
            throw new ServiceCallException(entityName + " has no " + idName + " from the API yet; event " + creatorGuid + " is not sent");
        }
        return false;
    }

    /**
     * Sends params form-encoded and returns the body parsed by listener (or the body text when
     * returnBody).
     *
     * @param authorize     send the Authorization header, signing in first when there is no token
     * @param retryOnDenied on 401, sign in again and repeat the call once
     * @param responseClass what the parsed answer must be
     * @param extraHeaders  not used (every caller passes null)
     */
    public static Object sendRequest(String url, String method, Map<String, String> params, boolean authorize,
                                     boolean retryOnDenied, boolean returnBody, Class<?> responseClass,
                                     IParseJsonListener<?> listener, Map<String, String> extraHeaders)
            throws ServiceCallException {
        // With no token stored yet, the sign-in comes first so that the header below carries a
        // token.
        if (authorize && PreferenceManager.getDefaultSharedPreferences(App.mContext).getString(PREF_AUTH_TOKEN, null) == null) {
            refreshToken();
        }
        final int code;
        final String body;
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                if (authorize) {
                    conn.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader());
                }
                if (params != null) {
                    // The form is turned into bytes before the length is set, since fixed-length
                    // streaming counts bytes, and UTF-8 text can have more bytes than characters.
                    final byte[] form = formEncode(params).getBytes("UTF-8");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setFixedLengthStreamingMode(form.length);
                    final OutputStream out = conn.getOutputStream();
                    out.write(form);
                    out.close();
                }
                code = conn.getResponseCode();
                // Statuses of 400 and up carry their text on the error stream, which can be null;
                // readAll turns a null stream into an empty body.
                body = readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            } finally {
                // Disconnecting in finally frees the connection even when writing or reading
                // fails.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Every I/O failure, timeouts included, leaves as a ServiceCallException with the
            // cause kept.
            throw (ServiceCallException) new ServiceCallException(method + " " + url + " failed: " + e).initCause(e);
        }

        // The repeat passes retryOnDenied as false, so there is at most one retry, and a second
        // 401 falls through to the error below. A 401 on a call without authorize is never
        // retried.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED && authorize && retryOnDenied) {
            refreshToken();
            return sendRequest(url, method, params, authorize, false, returnBody, responseClass, listener, extraHeaders);
        }
        // Any status outside 200 to 299 becomes an error that carries the method, the URL, the
        // code and the body.
        if (code < 200 || code >= 300) {
            throw new ServiceCallException(method + " " + url + " answered " + code + ": " + body);
        }
        // The raw text skips both the listener and the responseClass check; refreshToken reads the
        // token this way.
        if (returnBody) {
            return body;
        }
        final Object response = listener.parseJson(body);
        // A null responseClass accepts whatever the listener returns.
        if (responseClass != null && !responseClass.isInstance(response)) {
            throw new ServiceCallException(url + " answered no " + responseClass.getSimpleName() + ": " + body);
        }
        return response;
    }

    /**
     * Signs in at the API's "token" endpoint with this device's id and stores the token handed out.
     * Called on the main thread (the web view client), the request runs on a thread of its own.
     */
    public static void refreshToken() throws ServiceCallException {
        // Android refuses network calls on the main thread. There, the same method runs on a new
        // thread while this one blocks in get() until the sign-in ends. On the worker thread the
        // looper test fails, so the code below does the work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws ServiceCallException {
                    refreshToken();
                    return null;
                }
            });
            new Thread(task, "refreshToken").start();
            try {
                task.get();
            } catch (ExecutionException e) {
                // A ServiceCallException from the worker is rethrown as it is; any other cause is
                // wrapped in one.
                throw e.getCause() instanceof ServiceCallException ? (ServiceCallException) e.getCause()
                        : (ServiceCallException) new ServiceCallException("Sign-in failed: " + e.getCause()).initCause(e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared when it threw.
                Thread.currentThread().interrupt();
                throw (ServiceCallException) new ServiceCallException("Sign-in interrupted").initCause(e);
            }
            return;
        }
        // The request goes out with authorize false, so it never calls refreshToken again, and
        // with returnBody true, so the text comes back for Gson to parse below.
        final String body = (String) sendRequest(buildUrl("token"), "POST",
                Collections.singletonMap("DeviceId", AppUtils.defaultDeviceId()), false, false, true, String.class, null, null);
        final String token;
        try {
            // A body without access_token makes get return null and the next call throw; a body
            // that is not JSON throws inside Gson. Both end in the catch.
            final JsonObject answer = new Gson().fromJson(body, JsonObject.class);
            token = answer.get("access_token").getAsString();
        } catch (RuntimeException e) {
            throw (ServiceCallException) new ServiceCallException("No token in sign-in answer: " + body).initCause(e);
        }
        // commit returns only after the token is written, so the retry in sendRequest reads the
        // new token through getAuthorizationHeader.
        PreferenceManager.getDefaultSharedPreferences(App.mContext).edit().putString(PREF_AUTH_TOKEN, token).commit();
    }

    /**
     * Entries are joined with & in the map's iteration order, each key and value URL-encoded as
     * UTF-8. For example, DeviceId mapped to "a b" gives DeviceId=a+b, and a null value gives
     * "key=".
     */
    static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * A null stream, as from an error response with no body, yields an empty string.
     */
    public static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered first and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed in every case, also when a read fails, so callers must not
            // reuse it.
            in.close();
        }
    }
}
