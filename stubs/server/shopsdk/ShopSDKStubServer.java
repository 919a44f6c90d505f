/*
 * Stand-in for the ShopSDK back end (https://api.shopsdk.example/api/index.php) and the
 * exchange-rate service (http://query.yahooapis.com/v1/public/yql), neither reachable here.
 * Runs only for the tests and the start command: a small HTTP server on 127.0.0.1 that serves
 * the sample store of /shopsdk/store.json and keeps stock, orders and requests in memory.
 */
package shopsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSDKStubServer {
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final List<String> KEYED = Arrays.asList("store", "config", "declaration", "phy_stock",
			"send_request", "history", "cancel_order", "pay_sale", "log");
	private static final Pattern PAIR = Pattern.compile("pair\\s+in\\s+\\(\\s*\"([^\"]*)\"\\s*\\)");

	private final JSONObject mData;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<String, Integer> mStock = new HashMap<>();
	private final List<JSONObject> mOrders = new ArrayList<>();
	private final List<String> mSoldOutRequests = new ArrayList<>();
	private final List<String> mLogs = new ArrayList<>();
	private int mLastOrderID = 1000;

	private ShopSDKStubServer(JSONObject data) throws IOException, JSONException {
		mData = data;
		JSONArray physical = data.getJSONArray("physical");
		for (int i = 0; i < physical.length(); i++) {
			JSONObject p = physical.getJSONObject(i);
			mStock.put(p.getString("id"), Integer.parseInt(p.getString("stock")));
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "shopsdk-stub");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
	}

	public static ShopSDKStubServer start() {
		try (InputStream in = ShopSDKStubServer.class.getResourceAsStream("/shopsdk/store.json")) {
			if (in == null) {
				throw new IllegalStateException("/shopsdk/store.json is not on the classpath");
			}
			ShopSDKStubServer server = new ShopSDKStubServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			server.mServer.start();
			return server;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot start the ShopSDK stub server", e);
		}
	}

	public String apiUrl() {
		return base() + "/api/index.php";
	}

	public String rateUrl() {
		return base() + "/v1/public/yql";
	}

	public void pointAppHere() {
		System.setProperty("shopsdk.host", apiUrl());
		System.setProperty("shopsdk.xcrate.url", rateUrl());
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Current stock of a physical product, -1 for an unknown id. */
	public synchronized int stock(String phyID) {
		return mStock.getOrDefault(phyID, -1);
	}

	public synchronized List<JSONObject> orders() {
		List<JSONObject> copy = new ArrayList<>();
		try {
			for (JSONObject order : mOrders) {
				copy.add(new JSONObject(order.toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}

	public synchronized List<String> soldOutRequests() {
		return new ArrayList<>(mSoldOutRequests);
	}

	public synchronized List<String> logs() {
		return new ArrayList<>(mLogs);
	}

	private String base() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/api/index.php")) {
				send(ex, 200, JSON_TYPE, api(params(ex), ex.getRemoteAddress().getAddress().isLoopbackAddress()));
			} else if (path.equals("/v1/public/yql")) {
				send(ex, 200, JSON_TYPE, rate(params(ex)));
			} else if (path.matches("/images/[^/]+\\.png")) {
				// In this stub any image path gets a generated single-colour 8×8 PNG, coloured
				// from the path's hash, instead of a stored product picture.
				send(ex, 200, "image/png", placeholderPng(8, 8, path.hashCode()));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 200, JSON_TYPE, "{\"result\":\"fail\",\"reason\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static void send(HttpExchange ex, int status, String type, JSONObject json) throws IOException {
		send(ex, status, type, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The query as the client built it: split at '&' and the first '=', each value URL-decoded. */
	private static Map<String, String> params(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getQuery();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// not URL-encoded after all: keep the raw value
			}
			params.putIfAbsent(eq < 0 ? pair : pair.substring(0, eq), value);
		}
		return params;
	}

	private synchronized JSONObject api(Map<String, String> p, boolean loopback) throws JSONException {
		String q = p.getOrDefault("q", "");
		JSONObject keys = mData.getJSONObject("keys");
		if (KEYED.contains(q) && !(keys.getString("developer").equals(p.get("dk")) && keys.getString("store").equals(p.get("sk")))) {
			return fail("invalid key");
		}
		switch (q) {
			case "store":
				return store();
			case "config":
				return config(loopback);
			case "all_country":
				return success().put("countries", countries());
			case "declaration":
				String text = mData.getJSONObject("declarations").optString(p.getOrDefault("type", ""));
				return text.isEmpty() ? fail("unknown declaration type") : success().put("data", text);
			case "pay_token":
				return success().put("token", UUID.randomUUID().toString());
			case "pay_sale":
				return paySale(p);
			case "history":
				return history(p.get("buyer"), p.get("buyer_uuid"));
			case "cancel_order":
				return cancelOrder(p.getOrDefault("order_id", ""));
			case "phy_stock":
				return phyStock(p.getOrDefault("phyid_list", ""));
			case "send_request":
				return sendRequest(p);
			case "key":
				JSONObject account = mData.getJSONObject("account");
				if (account.getString("app_name").equals(p.get("s")) && account.getString("email").equals(p.get("e"))
						&& account.getString("password").equals(p.get("p"))) {
					return success().put("developer_api_key", keys.getString("developer")).put("store_api_key", keys.getString("store"));
				}
				return fail("wrong account");
			case "log":
				mLogs.add(p.getOrDefault("msg", ""));
				return success();
			default:
				return fail("unknown request");
		}
	}

	private JSONObject store() throws JSONException {
		JSONObject c = mData.getJSONObject("config");
		JSONObject config = new JSONObject()
				.put("name", c.getString("name"))
				.put("payment_method", c.getString("payment_method"))
				.put("gem_exchange_rate", c.getString("gem_exchange_rate"))
				.put("sale_discount", c.getString("sale_discount"))
				.put("hide_category_all", Integer.parseInt(c.getString("hide_category_all")))
				.put("currency", c.getString("currency"))
				.put("mode", c.getString("mode"))
				.put("update_number", c.getString("update_number"));
		JSONArray collections = new JSONArray();
		JSONArray data = mData.getJSONArray("collections");
		for (int i = 0; i < data.length(); i++) {
			JSONObject collection = new JSONObject(data.getJSONObject(i).toString());
			StringBuilder images = new StringBuilder();
			for (String name : collection.getString("image_list").split(",")) {
				images.append(images.length() == 0 ? "" : ",").append(base()).append("/images/").append(name.trim()).append(".png");
			}
			collections.put(collection.put("image_list", images.toString()));
		}
		JSONArray physical = new JSONArray();
		data = mData.getJSONArray("physical");
		for (int i = 0; i < data.length(); i++) {
			JSONObject phy = new JSONObject(data.getJSONObject(i).toString());
			physical.put(phy.put("stock", String.valueOf(mStock.get(phy.getString("id")))));
		}
		return success().put("config", config)
				.put("type_key_value", mData.getJSONArray("type_key_value"))
				.put("collections", collections)
				.put("category", mData.getJSONArray("category"))
				.put("physical", physical);
	}

	private JSONArray countries() throws JSONException {
		JSONArray countries = new JSONArray();
		JSONArray data = mData.getJSONArray("countries");
		for (int i = 0; i < data.length(); i++) {
			countries.put(new JSONObject(data.getJSONObject(i).toString()).put("id", String.valueOf(i + 1)));
		}
		return countries;
	}

	private JSONObject config(boolean loopback) throws JSONException {
		JSONObject c = mData.getJSONObject("config");
		// a loopback caller is at the store's home; nobody else can call here, the rest of the world would be the USA
		String iso2 = loopback ? c.getString("home_country") : "US";
		JSONArray countries = countries();
		String countryID = "1";
		for (int i = 0; i < countries.length(); i++) {
			if (countries.getJSONObject(i).getString("iso2").equals(iso2)) {
				countryID = countries.getJSONObject(i).getString("id");
			}
		}
		return success().put("country_id", countryID)
				.put("store_status", Boolean.parseBoolean(c.getString("store_status")))
				.put("shipping_price", c.getString("shipping_price"))
				.put("free_shipping_amount", c.getString("free_shipping_amount"))
				.put("inquiry_email", c.getString("inquiry_email"))
				.put("sandbox_email", "")
				.put("show_powerby", Boolean.parseBoolean(c.getString("show_powerby")));
	}

	private JSONObject paySale(Map<String, String> p) throws JSONException {
		String[] ids = p.getOrDefault("phyid_list", "").split(";");
		String[] quantities = p.getOrDefault("quantity_list", "").split(";");
		String[] prices = p.getOrDefault("price_list", "").split(";");
		if (ids[0].isEmpty() || quantities.length != ids.length || prices.length != ids.length) {
			return fail("invalid product list");
		}
		Map<String, Integer> needed = new HashMap<>();
		JSONArray products = new JSONArray();
		String card = p.getOrDefault("credit_number", "").replaceAll("[^0-9]", "");
		String shippingPrice, exRate;
		try {
			for (int i = 0; i < ids.length; i++) {
				JSONObject phy = find("physical", ids[i]);
				if (phy == null) {
					return fail("no match product");
				}
				String salePrice = find("collections", phy.getString("collection_id")).getString("sale_price");
				int quantity = Integer.parseInt(quantities[i]);
				if (quantity <= 0 || Math.abs(Float.parseFloat(prices[i]) - Float.parseFloat(salePrice)) > 0.01f) {
					return fail(quantity <= 0 ? "invalid quantity" : "price mismatch");
				}
				needed.merge(ids[i], quantity, Integer::sum);
				if (needed.get(ids[i]) > mStock.get(ids[i])) {
					return fail("not enough product stock");
				}
				products.put(new JSONObject().put("phy_product_id", ids[i]).put("quantity", String.valueOf(quantity)).put("price", salePrice));
			}
			shippingPrice = money(p.getOrDefault("shipping_price", "0"));
			exRate = money(p.getOrDefault("ex_rate", "1"));
		} catch (NumberFormatException e) {
			return fail("invalid number");
		}
		// Nothing is charged in this stub: the nonce is only checked to be non-empty and not the
		// text null, and it is never passed on to a payment service.
		String nonce = p.getOrDefault("nonce", "");
		if (nonce.isEmpty() || nonce.equals("null")) {
			return fail("invalid nonce");
		}
		if (card.isEmpty()) {
			return fail("invalid card number");
		}
		JSONObject order = new JSONObject()
				.put("id", String.valueOf(++mLastOrderID))
				.put("order_state", "1")
				.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
				.put("payment_method", intParam(p, "payment_method", 1))
				.put("gem_exchange_rate", exRate)
				.put("shipping_price", shippingPrice)
				.put("card_number", card.substring(Math.max(0, card.length() - 4)))
				.put("card_type", cardType(card))
				.put("prefer_delivery", intParam(p, "prefer_delivery", 1))
				.put("prefer_msg", p.getOrDefault("prefer_msg", ""))
				.put("products", products)
				.put("buyer_id", p.getOrDefault("buyer_id", ""))
				.put("guest", p.getOrDefault("guest", ""));
		for (String field : new String[] {"deliver_time", "shipped_time", "refund_time", "post_id", "post_name"}) {
			order.put(field, "null");
		}
		for (String field : new String[] {"name", "country", "city", "state", "zip", "phone", "email", "street"}) {
			order.put(field, p.getOrDefault(field, ""));
		}
		for (Map.Entry<String, Integer> entry : needed.entrySet()) {
			mStock.merge(entry.getKey(), -entry.getValue(), Integer::sum);
		}
		mOrders.add(order);
		return success().put("order_id", order.getString("id"));
	}

	private JSONObject history(String buyer, String guest) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = mOrders.size() - 1; i >= 0; i--) {
			JSONObject order = mOrders.get(i);
			if (known(buyer) && buyer.equals(order.getString("buyer_id")) || known(guest) && guest.equals(order.getString("guest"))) {
				JSONObject copy = new JSONObject(order.toString());
				copy.remove("buyer_id");
				copy.remove("guest");
				result.put(copy);
			}
		}
		return success().put("order", result);
	}

	private JSONObject cancelOrder(String orderID) throws JSONException {
		for (JSONObject order : mOrders) {
			if (order.getString("id").equals(orderID)) {
				if (!order.getString("order_state").equals("1")) {
					return fail("can not cancel in this state");
				}
				order.put("order_state", "4");
				JSONArray products = order.getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					JSONObject product = products.getJSONObject(i);
					mStock.merge(product.getString("phy_product_id"), Integer.parseInt(product.getString("quantity")), Integer::sum);
				}
				return success();
			}
		}
		return fail("no match order id");
	}

	private JSONObject phyStock(String phyIDList) throws JSONException {
		JSONArray result = new JSONArray();
		for (String id : phyIDList.split(";")) {
			if (mStock.containsKey(id)) {
				result.put(new JSONObject().put("id", id).put("stock", String.valueOf(mStock.get(id))));
			}
		}
		return result.length() == 0 ? fail("no match product") : success().put("phyid", result);
	}

	private JSONObject sendRequest(Map<String, String> p) throws JSONException {
		String email = p.getOrDefault("email", "");
		String collectionID = p.getOrDefault("coll_id", "");
		if (find("collections", collectionID) == null) {
			return fail("no match collection");
		}
		if (!email.contains("@")) {
			return fail("invalid email");
		}
		mSoldOutRequests.add(email + "|" + collectionID + "|" + p.getOrDefault("coll_name", ""));
		return success();
	}

	private JSONObject rate(Map<String, String> p) throws JSONException {
		Matcher m = PAIR.matcher(p.getOrDefault("q", ""));
		if (!m.find() || m.group(1).length() < 6) {
			return new JSONObject().put("error", new JSONObject().put("description", "Query syntax error"));
		}
		String pair = m.group(1).toUpperCase(Locale.US);
		JSONObject rates = mData.getJSONObject("rates");
		String from = rates.optString(pair.substring(0, 3));
		String to = rates.optString(pair.substring(3));
		String rate = from.isEmpty() || to.isEmpty() ? "N/A"
				: String.format(Locale.US, "%.4f", Double.parseDouble(to) / Double.parseDouble(from));
		JSONObject result = new JSONObject().put("rate", new JSONObject().put("id", pair).put("Rate", rate));
		return new JSONObject().put("query", new JSONObject().put("results", result));
	}

	/** The entry of the data array (collections, physical) with that id, or null. */
	private JSONObject find(String array, String id) throws JSONException {
		JSONArray data = mData.getJSONArray(array);
		for (int i = 0; i < data.length(); i++) {
			if (data.getJSONObject(i).getString("id").equals(id)) {
				return data.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean known(String id) {
		return id != null && !id.isEmpty() && !id.equals("null");
	}

	private static int intParam(Map<String, String> p, String key, int fallback) {
		try {
			return Integer.parseInt(p.getOrDefault(key, ""));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String money(String value) {
		return String.format(Locale.US, "%.2f", Float.parseFloat(value));
	}

	private static String cardType(String card) {
		switch (card.charAt(0)) {
			case '4':
				return "Visa";
			case '5':
				return "MasterCard";
			case '3':
				return "American Express";
			default:
				return "Unknown";
		}
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	private static JSONObject fail(String reason) throws JSONException {
		return new JSONObject().put("result", "fail").put("reason", reason);
	}

	/** A plain RGB PNG in one light colour taken from the seed: signature, IHDR, one deflated IDAT of unfiltered rows, IEND. */
	private static byte[] placeholderPng(int width, int height, int seed) {
		int rowLength = 1 + 3 * width;
		byte[] rows = new byte[height * rowLength];
		for (int i = 0; i < rows.length; i++) {
			int channel = i % rowLength - 1;
			rows[i] = channel < 0 ? 0 : (byte) (0x80 | seed >> 8 * (channel % 3) & 0x7F);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		byte[] ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		png.writeBytes(typeBytes);
		png.writeBytes(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
