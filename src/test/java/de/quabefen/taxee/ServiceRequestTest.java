/*
 * Checks, under Robolectric, how AsyncBaseServiceTask puts service calls on the wire and how a
 * failed login call reaches the user. Each test starts a JDK HttpServer on the loopback address
 * and sets the taxee.service_url system property to its address. It then fires calls and waits
 * with App.waitFor until the server or the toast shadow has seen enough before asserting.
 */
package de.quabefen.taxee;

import static de.quabefen.taxee.App.waitFor;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxee.backend.result.driver.Login;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.task.AsyncBaseServiceTask;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {

	@Test
	public void getAndDeleteSendAQueryStringPostAndPutAJsonBody() throws Exception {
		// Server handler threads write this list while the test thread polls it, so a concurrent
		// list is used.
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which getAddress().getPort() reads back below;
		// backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Each entry is the method, the request URI and the body, so a GET or DELETE without a
			// body ends in a trailing space.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The length 2 is the byte count of "{}", the answer written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		System.setProperty("taxee.service_url", "http://127.0.0.1:" + server.getAddress().getPort());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		List<NameValuePair> values = Arrays.asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"));
		for (String service : Arrays.asList(RegisterService.PROFILE, RegisterService.LOGOUT, RegisterService.LOGIN,
				RegisterService.DEVICE)) {
			// The assertion below expects the four requests in this order of arrival: profile,
			// logout, login, device.
			new AsyncBaseServiceTask(activity, 0, null, null, service, null, values, Login.class, false).execute();
		}
		waitFor(() -> seen.size() == 4);
		server.stop(0);
		// The values a=1 and b="x y" go out as the query a=1&b=x+y (space as plus) for GET and
		// DELETE, and as a JSON object of strings for POST and PUT.
		assertEquals(Arrays.asList("GET /driver/profile?a=1&b=x+y ", "DELETE /driver/logout?a=1&b=x+y ",
				"POST /driver/login {\"a\":\"1\",\"b\":\"x y\"}", "PUT /driver/device {\"a\":\"1\",\"b\":\"x y\"}"), seen);
	}

	/** An error status with no body, a page that is no JSON, and no server: the login is told the call failed. */
	@Test
	public void failedCallsReachTheCallerAsNoResult() throws Exception {
		// The handler serves one page per request, removed from the front: first an empty page,
		// then HTML. The third call finds the server already stopped.
		List<String> pages = new CopyOnWriteArrayList<String>(Arrays.asList("", "<html>Bad Gateway</html>"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = pages.remove(0).getBytes();
			// A length of -1 sends the 502 with no body at all.
			exchange.sendResponseHeaders(502, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		System.setProperty("taxee.service_url", "http://127.0.0.1:" + server.getAddress().getPort());
		for (int call = 1; call <= 3; call++) {
			if (call == 3) {
				server.stop(0);
			}
			// The toast count is taken before each call, so the wait only ends on this call's
			// toast.
			int shown = ShadowToast.shownToastCount();
			App.logIn("10001", "geheim1");
			waitFor(() -> ShadowToast.shownToastCount() > shown);
			// All three failures must give the same login message.
			assertEquals("Ups!\nLoginservice konnte nicht aufgerufen werden", ShadowToast.getTextOfLatestToast());
		}
	}
}
