/*
 * Serves a small JSON-over-HTTP identity API on localhost from customers read out of a seed file.
 * Each customer's users and groups are kept in memory, keyed by name regardless of case, along
 * with the last user-store configuration posted. Sign-in at /rest/customer/key checks email and
 * password; every other path needs a Customer-Key header naming a seeded customer, or it gets a
 * 401. Listing calls return one batch per request by batchNo and batchSize. Bulk create changes
 * only absent users, bulk update and delete only present ones, and each answers with how many
 * changed.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud identity service that the gateway signs in to and syncs users to: a
 * small HTTP server on localhost with the customers, users and groups seeded from seed.json and
 * kept in memory. It serves the calls that the gateway makes below customer.miniorange.url.
 * Start it with: mvn -q test-compile exec:java@cloud (port 8090).
 */
public class CloudIdentityService {

	private final HttpServer server;
	private final Map<String, JSONObject> customers = new LinkedHashMap<>();
	private final Map<String, Map<String, JSONObject>> users = new LinkedHashMap<>();
	private final Map<String, Map<String, JSONObject>> groups = new LinkedHashMap<>();
	private final Map<String, JSONObject> userStores = new LinkedHashMap<>();

	public CloudIdentityService(int port, Path seed) throws IOException {
		JSONArray seeded = new JSONObject(Files.readString(seed)).getJSONArray("customers");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject customer = seeded.getJSONObject(i);
			String id = customer.getString("id");
			customers.put(id, customer);
			users.put(id, byName(customer.getJSONArray("users"), "username"));
			groups.put(id, byName(customer.getJSONArray("groups"), "groupName"));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new CloudIdentityService(8090, Paths.get(args.length > 0 ? args[0] : "stubs/cloud/seed.json"));
		System.out.println("Cloud identity service stand-in listening on http://localhost:8090");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The last user-store registration of the customer, or null.
	 */
	public synchronized JSONObject getUserStore(String customerId) {
		return userStores.get(customerId);
	}

	/**
	 * Entries by name; names are matched regardless of case, as the gateway compares them.
	 */
	private static Map<String, JSONObject> byName(JSONArray entries, String nameKey) {
		Map<String, JSONObject> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < entries.length(); i++) {
			map.put(entries.getJSONObject(i).getString(nameKey), entries.getJSONObject(i));
		}
		return map;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println("Cloud stand-in: " + path + " " + request);
		if (path.equals("/rest/customer/key")) {
			send(exchange, 200, signIn(request));
			return;
		}
		String customerId = exchange.getRequestHeaders().getFirst("Customer-Key");
		if (customerId == null || !customers.containsKey(customerId)) {
			send(exchange, 401, new JSONObject().put("status", "ERROR").put("message", "Unknown customer"));
			return;
		}
		Map<String, JSONObject> customerUsers = users.get(customerId);
		Map<String, JSONObject> customerGroups = groups.get(customerId);
		JSONObject response = new JSONObject().put("status", "SUCCESS");
		switch (path) {
		case "/api/admin/users/getall":
			page(request, customerUsers, response, "users");
			break;
		case "/api/admin/groups/getall":
			page(request, customerGroups, response, "groups");
			break;
		case "/api/admin/users/bulkcreate":
		case "/api/admin/users/bulkupdate":
		case "/api/admin/users/bulkdelete":
			JSONArray list = request.getJSONArray("bulkUploadEndUserList");
			int count = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject user = list.getJSONObject(i);
				String username = user.getString("username");
				boolean exists = customerUsers.containsKey(username);
				if (path.endsWith("bulkdelete") && exists) {
					customerUsers.remove(username);
				} else if (path.endsWith("bulkcreate") && !exists || path.endsWith("bulkupdate") && exists) {
					customerUsers.put(username, user);
				} else {
					continue;
				}
				count++;
			}
			response.put("count", count);
			break;
		case "/api/admin/groups/create":
			String groupName = request.getString("groupName");
			customerGroups.putIfAbsent(groupName, new JSONObject().put("groupName", groupName));
			break;
		case "/api/ldap/update-config":
			userStores.put(customerId, request);
			break;
		default:
			send(exchange, 404, new JSONObject().put("status", "ERROR").put("message", "Not found"));
			return;
		}
		send(exchange, 200, response);
	}

	private JSONObject signIn(JSONObject request) {
		for (JSONObject customer : customers.values()) {
			if (customer.getString("email").equalsIgnoreCase(request.optString("email"))
					&& customer.getString("password").equals(request.optString("password"))) {
				return new JSONObject().put("status", "SUCCESS").put("id", customer.getString("id"))
						.put("apiKey", customer.getString("apiKey")).put("token", customer.getString("token"));
			}
		}
		return new JSONObject().put("status", "ERROR").put("message", "Invalid username or password");
	}

	/**
	 * Batch batchNo (from 1) of batchSize entries; nextBatch is -1 on the last.
	 */
	private static void page(JSONObject request, Map<String, JSONObject> entries, JSONObject response, String name) {
		int size = Integer.parseInt(request.getString("batchSize"));
		int number = Integer.parseInt(request.getString("batchNo"));
		List<JSONObject> all = new ArrayList<>(entries.values());
		int from = Math.min((number - 1) * size, all.size());
		int to = Math.min(from + size, all.size());
		response.put(name, new JSONArray(all.subList(from, to)));
		response.put("nextBatch", to < all.size() ? number + 1 : -1);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
