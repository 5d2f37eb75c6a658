package com.lanneren.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the alert server (the real one can't be had here): a small HTTP server on this
 * machine that keeps its state in memory. It serves the endpoints the app calls:
 * GET api/device/{id} (alert count, limit and logs), POST api/alert/voice (records an alert
 * against the device's allowance, 202 with the alert id), POST api/alert/location/{alertId}
 * (records the location on that alert) and POST api/device/{id}/prepayment/{key}, the purchase
 * check, which answers unpaid: every key is refused. It also stands in for the firmware
 * download server: GET firmware-sos-watch/{name} serves that file from the folder given to
 * serveFirmware (firmware.ini, one version a line, and the firmware zips); a missing file is a
 * 404.
 * Start it with `mvn -q test-compile exec:exec -Dstart.main=com.lanneren.host.AlertServer`
 * (port 8090, or the first argument; the firmware folder is target/firmware, or the second), then point
 * the app at it with -Dalert.server=URL and -Ddownload.server=URLfirmware-sos-watch/.
 */
public class AlertServer {

	/** The allowance a device the server has not seen starts with. */
	public static final int FREE_ALERTS = 6;

	private static class Device {
		int alertCount;
		int alertLimit = FREE_ALERTS;
		final JSONArray logs = new JSONArray();
	}

	private final HttpServer server;
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, JSONObject> alerts = new HashMap<String, JSONObject>();
	private final List<String> requests = new ArrayList<String>();
	private int nextId = 1;

	public AlertServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		AlertServer server = new AlertServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
		server.serveFirmware(new File(args.length > 1 ? args[1] : "target/firmware").getAbsoluteFile());
		System.out.println("alert server replacement at " + server.url());
	}

	public AlertServer start() {
		server.start();
		return this;
	}

	/** Serves the files of that folder under firmware-sos-watch/. */
	public AlertServer serveFirmware(File folder) {
		server.createContext("/firmware-sos-watch/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/firmware-sos-watch/".length()));
			synchronized (this) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			}
			if (file.isFile() && file.getParentFile().equals(folder)) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to give the app, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Each request seen, as "METHOD path", in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The alert with that id as posted, with "location" once its location is posted. */
	public synchronized JSONObject alert(String id) {
		return alerts.get(id);
	}

	/**
	 * The purchase check: how many alerts a prepayment key adds. This replacement answers
	 * unpaid, 0, for every key.
	 */
	protected int prepaidAlerts(String deviceId, String key) {
		return 0;
	}

	private synchronized Device device(String id) {
		Device device = devices.get(id);
		if (device == null) {
			device = new Device();
			devices.put(id, device);
		}
		return device;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
		int status;
		String body = "";
		try {
			synchronized (this) {
				requests.add(method + " " + exchange.getRequestURI().getPath());
			}
			if (method.equals("GET") && path.length == 2 && path[0].equals("device")) {
				status = 200;
				body = deviceInfo(path[1]);
			} else if (method.equals("POST") && path.length == 2 && path[0].equals("alert") && path[1].equals("voice")) {
				body = voice(new JSONObject(read(exchange.getRequestBody())));
				status = body == null ? 403 : 202;
			} else if (method.equals("POST") && path.length == 3 && path[0].equals("alert") && path[1].equals("location")) {
				status = location(path[2], new JSONObject(read(exchange.getRequestBody()))) ? 200 : 404;
			} else if (method.equals("POST") && path.length == 4 && path[0].equals("device") && path[2].equals("prepayment")) {
				int added = prepaidAlerts(path[1], path[3]);
				synchronized (this) {
					device(path[1]).alertLimit += added;
				}
				status = added > 0 ? 200 : 402;
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	private synchronized String deviceInfo(String id) throws Exception {
		Device device = device(id);
		return new JSONObject().put("alertCount", device.alertCount).put("alertLimit", device.alertLimit)
				.put("logs", device.logs).toString();
	}

	/** Records a voice alert; null when the device has no alert left. */
	private synchronized String voice(JSONObject alert) throws Exception {
		String deviceId = alert.getString("deviceId");
		Device device = device(deviceId);
		if (device.alertCount >= device.alertLimit) {
			return null;
		}
		device.alertCount++;
		String id = String.valueOf(nextId++);
		alerts.put(id, alert);
		JSONObject receiver = alert.getJSONArray("receivers").getJSONObject(0);
		Date now = new Date();
		// The app reads the time as "yyyy-MM-dd HH:mm:ss.SSSSSSS", seven digits of milliseconds.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + String.format(".%07d", now.getTime() % 1000);
		device.logs.put(new JSONObject().put("id", id).put("deviceId", deviceId).put("timeStamp", time).put("logCode", "VOICE")
				.put("message", "Voice alert to (" + receiver.getString("name") + ") " + receiver.get("phoneNumber")
						+ " in " + alert.optString("languageCode"))
				.put("ipAddress", "127.0.0.1"));
		return id;
	}

	private synchronized boolean location(String alertId, JSONObject body) throws Exception {
		JSONObject alert = alerts.get(alertId);
		if (alert == null) {
			return false;
		}
		alert.put("location", body.getJSONObject("Location"));
		return true;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
