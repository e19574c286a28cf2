/*
 * Stand-in for the weather server (OpenWeatherMap's current-weather call), which can't be reached
 * here. It answers GET /data/2.5/weather?lat=..&lon=..[&units=imperial|metric|standard] for the
 * place nearest to lat/lon in a small data file (name,latitude,longitude,temperature in °C,
 * condition id,description), and refuses a call without lat or lon with 400.
 * Start: java stubs/WeatherStub.java [port] [places file]   (defaults 8089, stubs/places.csv)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherStub {
	private final List<String[]> places = new ArrayList<>();

	public WeatherStub(Path placesFile) throws IOException {
		for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				places.add(line.split(",", 6));
			}
		}
	}

	/** Serves on 127.0.0.1 at port (0 picks a free one); the caller stops it. */
	public static HttpServer start(int port, Path placesFile) throws IOException {
		WeatherStub stub = new WeatherStub(placesFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/data/2.5/weather", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		try {
			double lat = Double.parseDouble(query.get("lat"));
			double lon = Double.parseDouble(query.get("lon"));
			reply(exchange, 200, answer(lat, lon, query.getOrDefault("units", "standard")));
		} catch (NullPointerException | NumberFormatException e) {
			reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
		}
	}

	/** The current weather of the place nearest to lat/lon, as JSON in the given units. */
	private String answer(double lat, double lon, String units) {
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		for (String[] place : places) {
			double dLat = Double.parseDouble(place[1]) - lat;
			double dLon = (Double.parseDouble(place[2]) - lon) * Math.cos(Math.toRadians(lat));
			double distance = dLat * dLat + dLon * dLon;
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		double celsius = Double.parseDouble(nearest[3]);
		double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
		return String.format(Locale.ROOT,
				"{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
				nearest[2], nearest[1], nearest[4], nearest[5], temp, nearest[0]);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path places = Paths.get(args.length > 1 ? args[1] : "stubs/places.csv");
		HttpServer server = start(port, places);
		System.out.println("weather stub on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
