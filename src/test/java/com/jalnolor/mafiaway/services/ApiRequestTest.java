/*
 * Runs ApiRequest and GetRequestTask against a fresh TestServer for each test, turning listener
 * callbacks into "ok:" or "error:" strings. The task test waits on the main looper for the
 * asynchronous callbacks and checks that the transaction listener runs on the main looper. The
 * request tests call submitRequest and read the last result straight away, which relies on the
 * listener having run before submitRequest returns.
 */
package com.jalnolor.mafiaway.services;

import static com.jalnolor.mafiaway.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.jalnolor.mafiaway.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiRequest and GetRequestTask against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private final TestServer server;
    private final List<String> results = new ArrayList<>();
    /**
     * Each callback appends one tagged string, so tests compare the exact outcome, including the
     * error text passed on.
     */
    private final OnResultListener listener = new OnResultListener() {
        @Override
        public void onSuccess(ApiRequest.ApiAction action, Object object) {
            results.add("ok:" + object);
        }

        @Override
        public void onError(String error) {
            results.add("error:" + error);
        }
    };

    /**
     * JUnit builds a new instance per test, so each test has its own server, closed by stopServer.
     */
    public ApiRequestTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void taskDeliversBodyAndErrorOnMainThread() {
        server.serve("/menu.json", 200, "{\"menu\":[]}").serve("/gone", 404, "weg");
        GetRequestTask task = new GetRequestTask(RuntimeEnvironment.getApplication(), server.baseUrl() + "menu.json", null, ApiRequest.ApiAction.ACTION_NONE);
        task.setOnResultListener(listener);
        task.execute();
        idleUntil(() -> results.size() == 1);
        assertEquals("ok:{\"menu\":[]}", results.get(0));

        List<Object[]> received = new ArrayList<>();
        GetRequestTask failing = new GetRequestTask(RuntimeEnvironment.getApplication(), server.baseUrl() + "gone", null,
                ApiRequest.ApiAction.ACTION_NONE, ApiRequest.Method.GET);
        // Also records the looper the callback ran on; the 404 body "weg" arrives as the error
        // value.
        failing.setOnTransactionReceivedListener((object, error) -> received.add(new Object[] {object, error, Looper.myLooper()}));
        failing.execute();
        idleUntil(() -> received.size() == 1);
        assertEquals("weg", received.get(0)[1]);
        assertSame(Looper.getMainLooper(), received.get(0)[2]);
    }

    private String submit(String path, ApiRequest.Method method) {
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), server.baseUrl() + path, method);
        request.setOnResultListener(listener);
        request.submitRequest(ApiRequest.ApiAction.ACTION_NONE);
        // Removes and returns the newest result; if no callback ran, this throws.
        return results.remove(results.size() - 1);
    }

    @Test
    public void methodsSendJsonHeadersWithoutBody() {
        server.serve("/item", 200, "done");
        // POST, PUT and DELETE must each send the JSON content type with an empty body.
        for (ApiRequest.Method method : new ApiRequest.Method[] {ApiRequest.Method.POST, ApiRequest.Method.PUT, ApiRequest.Method.DELETE}) {
            assertEquals("ok:done", submit("item", method));
            TestServer.Request request = server.requests.get(server.requests.size() - 1);
            assertEquals(method.name(), request.method);
            assertEquals("application/json", request.contentType);
            assertEquals("", request.body);
        }
    }

    @Test
    public void errorStatusesAndNoAnswerReachOnError() {
        // These statuses pass the server's body text on to onError; 503 and an unreachable server
        // instead give one fixed Dutch message.
        for (int status : new int[] {400, 401, 404, 422, 500}) {
            server.serve("/e" + status, status, "fout " + status);
            assertEquals("error:fout " + status, submit("e" + status, ApiRequest.Method.GET));
        }
        server.serve("/busy", 503, "druk");
        String busy = "error:Het is op dit moment niet mogelijk om gegevens op te halen. Probeer het later nog eens.";
        assertEquals(busy, submit("busy", ApiRequest.Method.GET));
        // After close nothing listens on the old port, so the request gets no answer at all.
        server.close();
        assertEquals(busy, submit("busy", ApiRequest.Method.GET));
    }
}
