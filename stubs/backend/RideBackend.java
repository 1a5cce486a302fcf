/*
 * Stand-in for the cab company's ride backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 with one handler per service path that the app calls, JSON in and out. Its state
 * lives in memory, seeded from rides.json beside this file. The client's side of a ride (asking
 * for it, cancelling it, finishing it) comes from that file or from requestRide and setRideStatus.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RideBackend {

	private interface Call {
		JsonObject answer(JsonObject driver, Map<String, String> values, String token);
	}

	private final HttpServer server;
	private final long acceptMillis;
	private final Map<String, JsonObject> drivers = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> rides = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();
	private int devices;

	/** Loads the data file and serves on 127.0.0.1 at port (0: any free one). */
	public RideBackend(String dataFile, int port) throws IOException {
		JsonObject data;
		try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		acceptMillis = data.get("accept_seconds").getAsLong() * 1000;
		for (JsonElement driver : data.getAsJsonArray("drivers")) {
			drivers.put(driver.getAsJsonObject().get("identifier").getAsString(), driver.getAsJsonObject());
		}
		for (JsonElement ride : data.getAsJsonArray("rides")) {
			requestRide(ride.getAsJsonObject().remove("driver").getAsString(), ride.toString());
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		handle("POST", "/driver/login", false, (driver, values, token) -> login(values));
		handle("POST", "/driver/password", false, (driver, values, token) -> {
			for (JsonObject known : drivers.values()) {
				if (known.get("email").getAsString().equalsIgnoreCase(values.get("email"))) {
					return ok();
				}
			}
			return error("Diese E-Mail-Adresse ist nicht bekannt.");
		});
		handle("GET", "/driver/profile", true, (driver, values, token) -> {
			JsonObject profile = ok();
			for (String key : Arrays.asList("identifier", "email", "firstname", "lastname", "mobile", "vehicles")) {
				profile.add(key, driver.get(key));
			}
			return profile;
		});
		handle("DELETE", "/driver/logout", true, (driver, values, token) -> {
			tokens.remove(token);
			return ok();
		});
		handle("PUT", "/driver/device", true, (driver, values, token) -> {
			String deviceId = values.get("device_id");
			if (deviceId == null || deviceId.isEmpty()) {
				deviceId = "device-" + (++devices);
			}
			values.put("device_id", deviceId);
			JsonObject device = new JsonObject();
			values.forEach(device::addProperty);
			driver.add("device", device);
			JsonObject answer = ok();
			answer.addProperty("device_id", deviceId);
			answer.add("settings", driver.get("settings"));
			return answer;
		});
		handle("PUT", "/driver/token", true, (driver, values, token) -> {
			driver.addProperty("push_token", values.get("push_token"));
			return ok();
		});
		handle("PUT", "/driver/inactive", true, (driver, values, token) -> {
			driver.addProperty("active", false);
			return ok();
		});
		handle("PUT", "/driver/vehicle", true, (driver, values, token) -> {
			JsonElement chosen = null;
			for (JsonElement vehicle : driver.getAsJsonArray("vehicles")) {
				if (vehicle.getAsJsonObject().get("id").getAsString().equals(values.get("vehicle_id"))) {
					chosen = vehicle;
				}
			}
			if (chosen == null) {
				return error("Unbekanntes Fahrzeug.");
			}
			for (JsonElement vehicle : driver.getAsJsonArray("vehicles")) {
				vehicle.getAsJsonObject().addProperty("current", vehicle == chosen);
			}
			return ok();
		});
		handle("PUT", "/driver/location", true, (driver, values, token) -> {
			for (String key : Arrays.asList("latitude", "longitude", "heading")) {
				driver.addProperty(key, Double.parseDouble(values.get(key)));
			}
			driver.addProperty("active", true);
			return withRide(ok(), driver);
		});
		handle("PUT", "/driver/job/accept", true, (driver, values, token) -> move(driver, "accepted", "requested"));
		handle("PUT", "/driver/job/arrived", true, (driver, values, token) -> move(driver, "arrived", "accepted"));
		handle("PUT", "/driver/job/cancel", true,
				(driver, values, token) -> move(driver, "driver_cancelled", "accepted", "arrived"));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored state of a driver: profile, settings, device, push token, position, active flag, ride. */
	public synchronized JsonObject driver(String identifier) {
		JsonObject driver = drivers.get(identifier).deepCopy();
		if (rides.containsKey(identifier)) {
			driver.add("ride", rides.get(identifier).deepCopy());
		}
		return driver;
	}

	/** A client asks for a ride with this driver: it becomes the driver's current ride. */
	public synchronized void requestRide(String identifier, String rideJson) {
		JsonObject ride = JsonParser.parseString(rideJson).getAsJsonObject();
		ride.addProperty("status", "requested");
		ride.addProperty("requested_at", System.currentTimeMillis());
		rides.put(identifier, ride);
	}

	/** The other side moves the driver's current ride: client_cancelled or finished. */
	public synchronized void setRideStatus(String identifier, String status) {
		rides.get(identifier).addProperty("status", status);
	}

	private JsonObject login(Map<String, String> values) {
		String login = values.get("login");
		for (JsonObject driver : drivers.values()) {
			if ((driver.get("identifier").getAsString().equals(login)
					|| driver.get("email").getAsString().equalsIgnoreCase(login))
					&& driver.get("password").getAsString().equals(values.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, driver);
				JsonObject answer = ok();
				answer.addProperty("auth_token", token);
				return answer;
			}
		}
		return error("Fahrer-ID, E-Mail oder Passwort ist falsch.");
	}

	/** A requested ride that nobody accepted within accept_seconds has expired. */
	private JsonObject currentRide(JsonObject driver) {
		JsonObject ride = rides.get(driver.get("identifier").getAsString());
		if (ride != null && ride.get("status").getAsString().equals("requested")
				&& System.currentTimeMillis() - ride.get("requested_at").getAsLong() > acceptMillis) {
			ride.addProperty("status", "expired");
		}
		return ride;
	}

	private JsonObject withRide(JsonObject answer, JsonObject driver) {
		JsonObject ride = currentRide(driver);
		if (ride != null) {
			answer.add("current_job", ride.deepCopy());
		}
		return answer;
	}

	private JsonObject move(JsonObject driver, String to, String... from) {
		JsonObject ride = currentRide(driver);
		if (ride == null || !Arrays.asList(from).contains(ride.get("status").getAsString())) {
			return error("Das geht bei dieser Fahrt nicht mehr.");
		}
		ride.addProperty("status", to);
		return withRide(ok(), driver);
	}

	private static JsonObject ok() {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	private static JsonObject error(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		answer.addProperty("error", message);
		return answer;
	}

	/** GET and DELETE carry their values as a query string, POST and PUT as a JSON object. */
	private void handle(final String method, String path, final boolean needsToken, final Call call) {
		server.createContext(path, exchange -> {
			Map<String, String> values = new HashMap<String, String>();
			if (method.equals("GET") || method.equals("DELETE")) {
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					String[] nameValue = pair.split("=", 2);
					if (nameValue.length == 2) {
						values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
								URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
					}
				}
			} else {
				JsonElement body = JsonParser.parseReader(
						new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				if (body.isJsonObject()) {
					body.getAsJsonObject().entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
				}
			}
			int status = 200;
			JsonObject answer;
			synchronized (this) {
				String token = exchange.getRequestHeaders().getFirst("auth_token");
				if (!exchange.getRequestMethod().equals(method)) {
					status = 405;
					answer = error(method + " erwartet.");
				} else if (needsToken && !tokens.containsKey(token)) {
					status = 401;
					answer = error("Bitte melde dich an.");
				} else {
					answer = call.answer(tokens.get(token), values, token);
				}
			}
			send(exchange, status, answer);
		});
	}

	private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
