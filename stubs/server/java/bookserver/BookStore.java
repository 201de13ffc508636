// Stand-in replacement of the bookstore server (ServerAction.host): the data and the work behind each call, kept in memory.
// Seed data comes from stubs/server/seed.json; every call is answered from it and from the calls before.
package bookserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStore {
	private static final int[] COLOURS = {0x3366CC, 0xCC3333, 0x33AA55, 0xDD8800, 0x8844BB, 0x119999, 0xBB4488, 0x667788};
	private static final Set<String> USER_CALLS = new HashSet<String>(Arrays.asList("GetUserDetail", "SaveUserDetail", "UploadUserPassword",
			"AcceptMessage", "GetStationNews", "ChangeStationNewsStatus", "DeleteStationNews", "GetNewMessageList", "UserCollection",
			"DeleteCollectionBook", "CollectionBook", "RemoveBookToCollect", "AddBookToCart", "DeleteUserCart", "GetUserCart", "GetUserOrderList", "AddOrder",
			"GetNoReadMessageCount", "AddBookComment"));
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String files;
	private final Map<String, byte[]> fileData = new HashMap<String, byte[]>();
	private final List<JSONObject> shops, books, users, comments, messages;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final Map<Integer, List<Integer>> carts = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, List<Integer>> favourites = new HashMap<Integer, List<Integer>>();
	private final Set<String> reads = new HashSet<String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> lastCodes = new HashMap<String, String>();
	private final Random random = new Random();
	private int nextId = 1000;

	/** files: absolute URL of the served files, ending in "/". */
	public BookStore(String files, String seedJson) throws Exception {
		this.files = files;
		JSONObject seed = new JSONObject(seedJson);
		shops = list(seed.getJSONArray("shops"));
		books = list(seed.getJSONArray("books"));
		users = list(seed.getJSONArray("users"));
		comments = list(seed.getJSONArray("comments"));
		messages = list(seed.getJSONArray("messages"));
		fileData.put("avatar.png", png(100, 100, 0x999999));
		for (JSONObject s : shops) {
			fileData.put("logo_" + s.getInt("ShopId") + ".png", png(120, 120, COLOURS[s.getInt("ShopId") % 8]));
		}
		for (JSONObject b : books) {
			int id = b.getInt("BookId");
			byte[] cover = png(120, 160, COLOURS[id % 8]);
			fileData.put("cover_" + id + ".png", cover);
			fileData.put("book" + id + "_full.zip", zip(b, cover, "full", 256 * 1024));
			fileData.put("book" + id + "_trial.zip", zip(b, cover, "trial", 32 * 1024));
		}
	}

	public synchronized byte[] file(String name) {
		return fileData.get(name);
	}

	public synchronized String lastCode(String username) {
		return lastCodes.get(username);
	}

	/** Marks the unpaid orders paid whose OrderId (comma-separated list) or PayNo is given; returns how many. */
	private int pay(String orderIdsOrPayNo) throws JSONException {
		int n = 0;
		for (String id : orderIdsOrPayNo.split(",")) {
			for (JSONObject o : orders) {
				if (o.getInt("Status") == 0 && (id.trim().equals(o.getInt("OrderId") + "") || id.trim().equals(o.getString("PayNo")))) {
					o.put("Status", 1);
					n++;
				}
			}
		}
		return n;
	}

	public synchronized int publish(JSONObject m) throws JSONException {
		messages.add(m.put("MessageId", nextId++).put("PublishTime", LocalDateTime.now().format(TIME)).put("ReadStatus", "0")
				.put("Resources", m.has("Resources") ? m.getJSONArray("Resources") : new JSONArray()));
		return m.getInt("MessageId");
	}

	/** Answers the call name with the form p; null when there is no such call. */
	public synchronized JSONObject call(String name, Map<String, String> p) throws Exception {
		JSONObject u = byId(users, "uid", p.get("uid"));
		JSONObject b = byId(books, "BookId", p.get("bookId"));
		String username = s(p, "username");
		switch (name) {
		case "Login":
			u = byName(username);
			if (u == null || username.isEmpty() || !u.getString("Pwd").equals(s(p, "pwd"))) return fail("用户名或密码错误");
			return login(u);
		case "LoginExternal":
			for (JSONObject x : users) {
				if (username.equals(x.optString("ExternalName")) && s(p, "userType").equals(x.optString("ExternalType"))) u = x;
			}
			if (username.isEmpty()) return fail("用户名不能为空");
			if (u == null) u = newUser("").put("Realname", username).put("ExternalName", username).put("ExternalType", s(p, "userType"));
			return login(u);
		case "GetDynamicCode": {
			boolean register = "0".equals(s(p, "dynamicType"));
			if (username.isEmpty()) return fail("请输入手机号或邮箱");
			if (register && byName(username) != null) return fail("该账号已注册");
			if (!register && byName(username) == null) return fail("该账号不存在");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put((register ? "0|" : "1|") + username, code);
			lastCodes.put(username, code);
			System.out.println("[bookserver] " + ("1".equals(s(p, "type")) ? "SMS" : "e-mail") + " to " + username
					+ " (dynamicType " + s(p, "dynamicType") + "): dynamic code " + code);
			return ok();
		}
		case "Register":
			if (byName(username) != null) return fail("该账号已注册");
			if (s(p, "pwd").isEmpty()) return fail("请输入密码");
			if (!useCode("0|" + username, s(p, "code"))) return fail("动态码错误");
			newUser(username).put("Pwd", s(p, "pwd")).put("Realname", username).put("1".equals(s(p, "type")) ? "Phone" : "Email", username);
			return ok();
		case "ResetUserPassword":
			u = byName(username);
			if (u == null) return fail("该账号不存在");
			if (s(p, "pwd").isEmpty()) return fail("请输入新密码");
			if (!useCode("1|" + username, s(p, "code"))) return fail("动态码错误");
			u.put("Pwd", s(p, "pwd"));
			return ok();
		case "GetShopList": {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject x : shops) {
				if (x.getString("ShopName").toLowerCase().contains(s(p, "name").toLowerCase())) found.add(x);
			}
			JSONArray a = new JSONArray();
			for (JSONObject x : page(found, p)) {
				a.put(new JSONObject().put("ShopId", x.getInt("ShopId")).put("Logo", logo(x)).put("ShopName", x.getString("ShopName")).put("ShopDesc", x.getString("ShopDesc")));
			}
			return ok().put("dataList", a);
		}
		case "GetShopDetail": {
			JSONObject shop = byId(shops, "ShopId", p.get("ShopId"));
			if (shop == null) return fail("店铺不存在");
			List<JSONObject> all = shopBooks(shop.getInt("ShopId"), "0", "0", "");
			JSONArray ad = new JSONArray(), hot = new JSONArray();
			for (JSONObject x : all) {
				if (x.optBoolean("Banner")) ad.put(new JSONObject().put("BookId", x.getInt("BookId")).put("FrontImage", cover(x)));
			}
			for (JSONObject x : shopBooks(shop.getInt("ShopId"), "0", "1", "")) {
				if (hot.length() < 6) hot.put(bookItem(x).put("Memo", x.getString("Memo")));
			}
			return ok().put("data", new JSONObject().put("ShopName", shop.getString("ShopName")).put("Logo", logo(shop))
					.put("ShopDesc", shop.getString("ShopDesc")).put("AllCount", all.size() + "")
					.put("NewCount", shopBooks(shop.getInt("ShopId"), "1", "0", "").size() + "")
					.put("DiscountCount", shopBooks(shop.getInt("ShopId"), "2", "0", "").size() + "")
					.put("ADBooks", ad).put("HotBooks", hot));
		}
		case "GetBookList": {
			JSONArray a = new JSONArray();
			for (JSONObject x : page(shopBooks(toInt(p.get("shopId")), s(p, "type"), s(p, "orderbyType"), s(p, "bookname")), p)) {
				a.put(bookItem(x).put("Another", x.getString("Another")).put("Memo", x.getString("Memo")));
			}
			return ok().put("dataList", a);
		}
		case "GetBookDetail": {
			if (b == null) return fail("书籍不存在");
			int id = b.getInt("BookId"), uid = u == null ? 0 : u.getInt("uid");
			JSONArray list = new JSONArray();
			for (int i = comments.size() - 1; i >= 0; i--) {
				JSONObject c = comments.get(i);
				if (c.getInt("BookId") != id) continue;
				JSONObject by = byId(users, "uid", c.getInt("uid") + "");
				list.put(new JSONObject().put("Realname", by == null ? "" : by.getString("Realname")).put("Photo", photo(by))
						.put("AddTime", c.getString("AddTime")).put("UserComment", c.getString("UserComment")));
			}
			int collected = 0;
			for (List<Integer> f : favourites.values()) {
				if (f.contains(id)) collected++;
			}
			JSONObject shop = byId(shops, "ShopId", b.getInt("ShopId") + "");
			return ok().put("data", bookItem(b).put("ShelvesTime", b.getString("ShelvesTime")).put("Memo", b.getString("Memo"))
					.put("Another", b.getString("Another")).put("CollectCount", collected).put("ShareCount", b.optInt("ShareCount"))
					.put("IsUserBuy", bought(uid, b) ? 1 : 0).put("IsUserCollect", ids(favourites, uid).contains(id) ? 1 : 0)
					.put("IsUserRead", reads.contains(uid + "|" + id) ? 1 : 0).put("ADShopId", b.getInt("ShopId"))
					.put("FilePath", files + "book" + id + "_full.zip").put("IsInUserCart", ids(carts, uid).contains(id) ? 1 : 0)
					.put("ShopName", shop.getString("ShopName")).put("ProbationFilePath", files + "book" + id + "_trial.zip")
					.put("CommentTotalCount", list.length()).put("CommentList", list));
		}
		case "ClickBook":
		case "ShareBook":
		case "ReadBook":
			if (b == null) return fail("书籍不存在");
			String counter = name.equals("ClickBook") ? "ClickCount" : name.equals("ShareBook") ? "ShareCount" : "ReadCount";
			b.put(counter, b.optInt(counter) + 1);
			if (u != null && name.equals("ReadBook")) reads.add(u.getInt("uid") + "|" + b.getInt("BookId"));
			return ok();
		case "SaveOpinion":
			if (s(p, "content").trim().isEmpty()) return fail("请输入反馈内容");
			System.out.println("[bookserver] feedback from " + (u == null ? "a guest" : "user " + u.getInt("uid")) + ": " + s(p, "content"));
			return ok();
		case "DeleteMobileMessage": {
			JSONObject m = byId(messages, "MessageId", p.get("messageId"));
			if (m == null) return fail("消息不存在");
			m.put("Pushed", true);
			return ok();
		}
		case "PayNotify":
			// the payment provider's notice that a payment went through (sent by the billing stand-in)
			if (!"TRADE_SUCCESS".equals(p.get("trade_status"))) return fail("未支付");
			return ok().put("count", pay(s(p, "out_trade_no")));
		case "CancelOrder":
		case "DeleteOrder": {
			JSONObject o = byId(orders, "OrderId", p.get("orderId"));
			if (o == null) return fail("订单不存在");
			if (name.equals("CancelOrder")) {
				if (o.getInt("Status") != 0) return fail("该订单不能取消");
				o.put("Status", 2);
			} else {
				if (o.getInt("Status") != 2) return fail("只能删除已取消的订单");
				orders.remove(o);
			}
			return ok();
		}
		}
		if (u == null) return USER_CALLS.contains(name) ? fail("请先登录") : null;
		int uid = u.getInt("uid");
		List<Integer> cart = ids(carts, uid), favs = ids(favourites, uid);
		switch (name) {
		case "GetNoReadMessageCount":
			return ok().put("NoReadMessageCount", login(u).getString("NoReadMessageCount"));
		case "GetUserDetail":
			return ok().put("data", new JSONObject().put("Photo", photo(u)).put("Realname", u.getString("Realname")).put("Sex", u.getString("Sex"))
					.put("Email", u.getString("Email")).put("Phone", u.getString("Phone")).put("QQ", u.getString("QQ")));
		case "SaveUserDetail":
			if (p.containsKey("photo")) {
				String data = p.get("photo");
				byte[] img;
				try {
					img = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
				} catch (IllegalArgumentException e) {
					img = new byte[0];
				}
				if (img.length == 0) return fail("头像上传失败");
				String file = "avatar_" + uid + "_" + (nextId++) + ".png";
				fileData.put(file, img);
				u.put("Photo", file);
			}
			String[][] fields = {{"name", "Realname"}, {"email", "Email"}, {"qq", "QQ"}, {"sex", "Sex"}, {"phone", "Phone"}};
			for (String[] f : fields) {
				if (p.containsKey(f[0])) u.put(f[1], p.get(f[0]));
			}
			return ok();
		case "UploadUserPassword":
			if (!u.getString("Pwd").equals(s(p, "oldPwd"))) return fail("原密码错误");
			if (s(p, "pwd").isEmpty()) return fail("请输入新密码");
			u.put("Pwd", s(p, "pwd"));
			return ok();
		case "AcceptMessage":
			if (!s(p, "accept").equals("0") && !s(p, "accept").equals("1")) return fail("设置失败");
			u.put("AcceptMessage", s(p, "accept"));
			return ok();
		case "GetStationNews": {
			JSONArray a = new JSONArray();
			for (int i = messages.size() - 1; i >= 0; i--) {
				JSONObject m = messages.get(i);
				if (m.getInt("uid") != uid) continue;
				JSONArray res = new JSONArray();
				for (int j = 0; j < m.getJSONArray("Resources").length(); j++) res.put(files + m.getJSONArray("Resources").getString(j));
				a.put(new JSONObject().put("MessageId", m.getInt("MessageId") + "").put("Title", m.getString("Title"))
						.put("PublishTime", m.getString("PublishTime")).put("Resources", res)
						.put("MessageContent", m.getString("MessageContent")).put("ReadStatus", m.getString("ReadStatus")));
			}
			return ok().put("dataList", a);
		}
		case "ChangeStationNewsStatus":
		case "DeleteStationNews": {
			boolean all = name.equals("DeleteStationNews") && !p.containsKey("messageId");
			int n = 0;
			for (Iterator<JSONObject> it = messages.iterator(); it.hasNext();) {
				JSONObject m = it.next();
				if (m.getInt("uid") != uid || !(all || s(p, "messageId").equals(m.getInt("MessageId") + ""))) continue;
				n++;
				if (name.equals("DeleteStationNews")) it.remove();
				else m.put("ReadStatus", "1");
			}
			return n > 0 || all ? ok() : fail("消息不存在");
		}
		case "GetNewMessageList": {
			JSONArray a = new JSONArray();
			for (JSONObject m : messages) {
				if (m.getInt("uid") == uid && !m.optBoolean("Pushed")) {
					a.put(new JSONObject().put("MessageId", m.getInt("MessageId") + "").put("Content", m.getString("MessageContent")));
				}
			}
			return ok().put("dataList", a);
		}
		case "UserCollection": {
			JSONArray a = new JSONArray();
			for (JSONObject x : page(booksOf(favs), p)) {
				a.put(new JSONObject().put("BookId", x.getInt("BookId")).put("BookName", x.getString("BookName")).put("FrontImage", cover(x))
						.put("ADShopId", x.getInt("ShopId") + "").put("IsOverdue", "0"));
			}
			return ok().put("dataList", a);
		}
		case "DeleteCollectionBook":
			if (!p.containsKey("bookId")) favs.clear();
			else if (b == null || !favs.remove((Integer) b.getInt("BookId"))) return fail("该书未收藏");
			return ok();
		case "CollectionBook":
		case "RemoveBookToCollect":
			if (b == null) return fail("书籍不存在");
			Integer id = b.getInt("BookId");
			if (name.equals("RemoveBookToCollect") && !cart.remove(id)) return fail("该书不在购物车中");
			if (favs.contains(id)) return name.equals("CollectionBook") ? fail("该书已收藏") : ok();
			favs.add(0, id);
			return ok();
		case "AddBookToCart":
			if (b == null) return fail("书籍不存在");
			if (bought(uid, b)) return fail("该书已购买");
			if (cart.contains(b.getInt("BookId"))) return fail("该书已在购物车中");
			cart.add(b.getInt("BookId"));
			return ok();
		case "AddBookComment":
			if (b == null) return fail("书籍不存在");
			if (s(p, "comment").trim().isEmpty()) return fail("请输入评论内容");
			comments.add(new JSONObject().put("BookId", b.getInt("BookId")).put("uid", uid).put("UserComment", s(p, "comment"))
					.put("AddTime", LocalDateTime.now().format(TIME)));
			return ok();
		case "DeleteUserCart":
			if (b == null || !cart.remove((Integer) b.getInt("BookId"))) return fail("该书不在购物车中");
			return ok();
		case "GetUserCart": {
			Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
			for (JSONObject x : booksOf(cart)) {
				int shopId = x.getInt("ShopId");
				if (!groups.containsKey(shopId)) {
					groups.put(shopId, new JSONObject().put("ShopId", shopId).put("ShopName", byId(shops, "ShopId", shopId + "").getString("ShopName"))
							.put("BookList", new JSONArray()));
				}
				groups.get(shopId).getJSONArray("BookList").put(bookItem(x).put("Another", x.getString("Another"))
						.put("IsUserCollect", favs.contains(x.getInt("BookId")) ? "1" : "0"));
			}
			return ok().put("dataList", new JSONArray(groups.values()));
		}
		case "GetUserOrderList": {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				if (orders.get(i).getInt("uid") == uid) mine.add(orders.get(i));
			}
			JSONArray a = new JSONArray();
			for (JSONObject o : page(mine, p)) {
				JSONArray details = new JSONArray();
				for (int j = 0; j < o.getJSONArray("Books").length(); j++) {
					JSONObject x = byId(books, "BookId", o.getJSONArray("Books").getInt(j) + "");
					details.put(bookItem(x).put("Memo", x.getString("Memo")));
				}
				a.put(new JSONObject().put("OrderId", o.getInt("OrderId")).put("ShopName", o.getString("ShopName")).put("OrderNo", o.getString("OrderNo"))
						.put("OrderTime", o.getString("OrderTime")).put("Status", o.getInt("Status")).put("SumPrice", o.getDouble("SumPrice"))
						.put("ShopId", o.getInt("ShopId")).put("Details", details));
			}
			return ok().put("dataList", a);
		}
		case "AddOrder": {
			JSONArray details;
			try {
				details = new JSONArray(s(p, "details"));
			} catch (JSONException e) {
				details = new JSONArray();
			}
			Map<Integer, JSONObject> byShop = new LinkedHashMap<Integer, JSONObject>();
			for (int i = 0; i < details.length(); i++) {
				JSONObject x = byId(books, "BookId", details.getJSONObject(i).optString("Bookid"));
				if (x == null) return fail("书籍不存在");
				if (bought(uid, x)) return fail("《" + x.getString("BookName") + "》已购买");
				int shopId = x.getInt("ShopId");
				if (!byShop.containsKey(shopId)) byShop.put(shopId, new JSONObject().put("Books", new JSONArray()).put("SumPrice", 0.0));
				JSONObject o = byShop.get(shopId);
				o.getJSONArray("Books").put(x.getInt("BookId"));
				o.put("SumPrice", round(o.getDouble("SumPrice") + price(x)));
			}
			if (byShop.isEmpty()) return fail("请选择要购买的书籍");
			LocalDateTime time = LocalDateTime.now();
			String now = time.format(TIME), stamp = time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
			String payNo = "P" + stamp + nextId;
			JSONArray orderIds = new JSONArray();
			double sum = 0;
			for (Map.Entry<Integer, JSONObject> e : byShop.entrySet()) {
				int orderId = nextId++;
				JSONObject o = e.getValue().put("OrderId", orderId).put("uid", uid).put("ShopId", e.getKey())
						.put("ShopName", byId(shops, "ShopId", e.getKey() + "").getString("ShopName")).put("OrderNo", stamp + orderId)
						.put("OrderTime", now).put("Status", 0).put("PayNo", payNo);
				orders.add(o);
				orderIds.put(orderId);
				sum += o.getDouble("SumPrice");
				for (int i = 0; i < o.getJSONArray("Books").length(); i++) cart.remove((Integer) o.getJSONArray("Books").getInt(i));
			}
			return ok().put("OrderIdArray", orderIds).put("PayNo", payNo).put("SumPrice", round(sum));
		}
		}
		return null;
	}

	private JSONObject login(JSONObject u) throws JSONException {
		int unread = 0;
		for (JSONObject m : messages) {
			if (m.getInt("uid") == u.getInt("uid") && "0".equals(m.getString("ReadStatus"))) unread++;
		}
		return ok().put("uid", u.getInt("uid") + "").put("Photo", photo(u)).put("Realname", u.getString("Realname"))
				.put("NoReadMessageCount", unread + "").put("AcceptMessage", u.getString("AcceptMessage"));
	}

	private JSONObject newUser(String username) throws JSONException {
		JSONObject u = new JSONObject().put("uid", nextId++).put("UserName", username).put("Pwd", "").put("Realname", "")
				.put("Sex", "1").put("Email", "").put("Phone", "").put("QQ", "").put("AcceptMessage", "0");
		users.add(u);
		return u;
	}

	private boolean useCode(String key, String code) {
		if (code.isEmpty() || !code.equals(codes.get(key))) return false;
		codes.remove(key);
		return true;
	}

	private boolean bought(int uid, JSONObject b) throws JSONException {
		if (b.getDouble("Price") == 0 && b.getDouble("OldPrice") == 0) return true;
		for (JSONObject o : orders) {
			if (o.getInt("uid") != uid || o.getInt("Status") != 1) continue;
			for (int i = 0; i < o.getJSONArray("Books").length(); i++) {
				if (o.getJSONArray("Books").getInt(i) == b.getInt("BookId")) return true;
			}
		}
		return false;
	}

	/** A shop's books of list type (0 all, 1 new: shelved within 30 days of its newest, 2 discount), ordered (0 newest, 1 hot), name filter. */
	private List<JSONObject> shopBooks(int shopId, String type, String order, String name) throws JSONException {
		LocalDateTime newest = LocalDateTime.MIN;
		for (JSONObject x : books) {
			LocalDateTime t = LocalDateTime.parse(x.getString("ShelvesTime"), TIME);
			if (x.getInt("ShopId") == shopId && t.isAfter(newest)) newest = t;
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject x : books) {
			if (x.getInt("ShopId") != shopId || !x.getString("BookName").toLowerCase().contains(name.toLowerCase())) continue;
			if (type.equals("1") && LocalDateTime.parse(x.getString("ShelvesTime"), TIME).isBefore(newest.minusDays(30))) continue;
			if (type.equals("2") && !(x.getDouble("Price") > 0 && x.getDouble("Price") < x.getDouble("OldPrice"))) continue;
			found.add(x);
		}
		final boolean hot = order.equals("1");
		found.sort((a, c) -> {
			int r = hot ? c.optInt("ClickCount") - a.optInt("ClickCount") : c.optString("ShelvesTime").compareTo(a.optString("ShelvesTime"));
			return r != 0 ? r : a.optInt("BookId") - c.optInt("BookId");
		});
		return found;
	}

	private List<JSONObject> booksOf(List<Integer> ids) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (Integer id : ids) r.add(byId(books, "BookId", id + ""));
		return r;
	}

	private JSONObject bookItem(JSONObject b) throws JSONException {
		return new JSONObject().put("BookId", b.getInt("BookId")).put("BookName", b.getString("BookName")).put("FrontImage", cover(b))
				.put("OldPrice", b.getDouble("OldPrice")).put("Price", b.getDouble("Price"));
	}

	private static double price(JSONObject b) throws JSONException {
		return b.getDouble("Price") != 0 ? b.getDouble("Price") : b.getDouble("OldPrice");
	}

	private static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private String cover(JSONObject b) throws JSONException {
		return files + "cover_" + b.getInt("BookId") + ".png";
	}

	private String logo(JSONObject s) throws JSONException {
		return files + "logo_" + s.getInt("ShopId") + ".png";
	}

	private String photo(JSONObject u) {
		return files + (u == null || u.optString("Photo").isEmpty() ? "avatar.png" : u.optString("Photo"));
	}

	/** pageIndex is 1-based; without it every item is returned. */
	private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
		if (!p.containsKey("pageIndex")) return all;
		int size = Math.max(1, toInt(p.get("pageSize"))), from = (Math.max(1, toInt(p.get("pageIndex"))) - 1) * size;
		return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
	}

	private static List<Integer> ids(Map<Integer, List<Integer>> map, int uid) {
		if (!map.containsKey(uid)) map.put(uid, new ArrayList<Integer>());
		return map.get(uid);
	}

	private JSONObject byName(String username) throws JSONException {
		for (JSONObject u : users) {
			if (!username.isEmpty() && u.getString("UserName").equals(username)) return u;
		}
		return null;
	}

	private static JSONObject byId(List<JSONObject> list, String key, String id) throws JSONException {
		for (JSONObject x : list) {
			if (id != null && (x.getInt(key) + "").equals(id.trim())) return x;
		}
		return null;
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i));
		return r;
	}

	private static String s(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", 1).put("msg", "");
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("result", 0).put("msg", msg);
	}

	private static byte[] zip(JSONObject b, byte[] cover, String edition, int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("document.st"));
		zip.write(("《" + b.getString("BookName") + "》 " + b.getString("Another") + " (" + edition + ")\n" + b.getString("Memo") + "\n").getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("cover.png"));
		zip.write(cover);
		byte[] pages = new byte[size];
		new Random(b.getInt("BookId")).nextBytes(pages);
		zip.putNextEntry(new ZipEntry("pages.bin"));
		zip.write(pages);
		zip.close();
		return out.toByteArray();
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		z.write(raw.toByteArray());
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
