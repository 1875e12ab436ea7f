// Stand-in for the app's back-end server, which can't be had: the state (users, sessions, friends and
// follows, streams, plans with statuses, invites, messages, media, likes, alerts, notifications, venues,
// activities, devices) and the answers of the legacy login/account calls and the apiv2 calls, read off
// the app's command and parser classes (see /work/shared/spec/api.md).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Api {

	/** A refused call: apiv2 answers with HTTP status {@code code}, legacy with errorCode {@code code}. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A decoded request: resource is e.g. "plans" or "plans/index"; p holds the form (POST) or the query and path pairs. */
	static class Req {
		String method, path, resource, uuid, token;
		Map<String, String> p = new HashMap<>();
		boolean legacy;
	}

	private static final String[] PUBLIC = {"firstname", "lastname", "email", "mobilenum", "photo", "fbid", "fsid", "twid", "twname", "timezone", "status"};
	private static final String[] SECRET = {"fbtoken", "fstoken", "twkey", "twtoken"};
	private static final String[] PLAN = {"upid", "uuid", "umid", "type", "aid", "vid", "startDate", "endDate", "timestamp", "externalId", "allDay"};

	private final Map<String, JSONObject> users = new LinkedHashMap<>(), plans = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	/** "a>b" means a befriended, asked or follows b (friends when both ways); the value is the time. */
	private final Map<String, Long> edges = new HashMap<>();
	private final Map<Integer, JSONObject> venues = new LinkedHashMap<>(), activities = new LinkedHashMap<>();
	private final List<JSONObject> statuses = new ArrayList<>(), planInvites = new ArrayList<>(), messages = new ArrayList<>(),
			media = new ArrayList<>(), likes = new ArrayList<>(), notes = new ArrayList<>(),
			invites = new ArrayList<>();
	final List<JSONObject> devices = new ArrayList<>(), alerts = new ArrayList<>();
	private final JSONArray badges, networks;
	private int seq = 1000;

	Api(JSONObject seed) {
		JSONArray s = seed.optJSONArray("streams");
		for (int i = 0; s != null && i < s.length(); i++) {
			JSONObject u = s.optJSONObject(i);
			put(u, "isExternal", true);
			users.put(u.optString("uuid"), u);
		}
		for (JSONObject v : list(seed.optJSONArray("venues"))) venues.put(v.optInt("vid"), v);
		for (JSONObject a : list(seed.optJSONArray("activities"))) activities.put(a.optInt("aid"), a);
		badges = seed.has("badges") ? seed.optJSONArray("badges") : new JSONArray();
		networks = seed.has("networks") ? seed.optJSONArray("networks") : new JSONArray();
	}

	Object handle(Req r) {
		if (r.legacy) {
			JSONObject res = legacy(r);
			put(res, "success", true);
			return res;
		}
		String me = sessions.get(r.token);
		if (me == null || !me.equals(r.uuid)) throw new Fail(401, "Not authenticated");
		Map<String, String> p = r.p;
		switch (r.method + " " + r.resource) {
			case "GET users": return o("user", found(user(p.get("id"), me)));
			case "GET users/index": return usersIndex(p, me);
			case "PUT users": set(users.get(me), "timezone", obj(p.get("user")).optString("timezone")); return o();
			case "GET friends/index":
				if (p.containsKey("groups")) {
					List<String> req = requests(me, true);
					return o("requests", new JSONArray(req), "users", users(req, me));
				}
				return friendsIndex(p.get("id"), me, num(p.get("offset"), 0), num(p.get("length"), Integer.MAX_VALUE));
			case "POST friends": return befriend(me, p.get("uuid"));
			case "DELETE friends": edges.remove(me + ">" + p.get("uuid")); edges.remove(p.get("uuid") + ">" + me); return o();
			case "GET plans": return o("plan", plan(found(plans.get(p.get("id")))));
			case "POST plans": return o("plan", plan(newPlan(obj(p.get("plan")), me)));
			case "PUT plans": return o("plan", plan(editPlan(found(plans.get(p.get("id"))), obj(p.get("plan")), me)));
			case "GET plans/index": return plansIndex(p, me);
			case "POST plan-status": return o("planStatus", status(obj(p.get("planStatus")), me));
			case "GET plan-status/index": {
				Set<String> ids = p.containsKey("plan") ? new HashSet<>(strings(p.get("plan"))) : null;
				String who = p.get("user");
				List<JSONObject> rows = filter(statuses, s -> (ids == null || ids.contains(s.optString("upid"))) && (who == null || who.equals(s.optString("uuid"))));
				if (p.getOrDefault("plan", "").startsWith("[")) rows = new ArrayList<>(rows.stream().collect(Collectors.toMap(s -> s.optString("upid"), s -> s, (a, b) -> b, LinkedHashMap::new)).values());
				return o("planStatuses", new JSONArray(rows));
			}
			case "POST plan-invites": return o("planInvite", invite(obj(p.get("planInvite")), me));
			case "GET plan-invites/index": return o("planInvites", new JSONArray(filter(planInvites, i -> i.optString("upid").equals(p.get("plan")))));
			case "POST plan-messages": return o("planMessage", message(obj(p.get("planMessage")), me));
			case "GET plan-messages/index": {
				String who = p.getOrDefault("uuid", "");
				return o("messages", new JSONArray(filter(messages, m -> m.optString("upid").equals(p.get("upid")) && (who.isEmpty() || who.equals(m.optString("uuid"))))));
			}
			case "POST plan-media": return o("planMedia", addMedia(obj(p.get("planMedia")), me));
			case "GET plan-media": return o("planMedia", found(first(media, m -> m.optString("umid").equals(p.get("umid")))));
			case "GET plan-media/index": {
				List<String> ids = strings(p.get("upid"));
				return o("media", new JSONArray(filter(media, m -> ids.contains(m.optString("upid")))));
			}
			case "POST plan-likes": {
				String upid = obj(p.get("planLike")).optString("upid");
				found(plans.get(upid));
				JSONObject like = first(likes, l -> l.optString("upid").equals(upid) && l.optString("uuid").equals(me));
				if (like == null) likes.add(like = o("plid", ++seq, "upid", upid, "uuid", me, "timestamp", now()));
				return o("planLike", like);
			}
			case "GET plan-likes/index": {
				List<String> ids = strings(p.get("upid"));
				return o("likes", new JSONArray(filter(likes, l -> ids.contains(l.optString("upid")))));
			}
			case "DELETE plan-likes": {
				JSONObject like = found(first(likes, l -> l.optString("plid").equals(p.get("plid"))));
				if (!like.optString("uuid").equals(me)) throw new Fail(403, "Not your like");
				likes.remove(like);
				return o();
			}
			case "POST plan-alerts": {
				JSONObject a = obj(p.get("planAlert"));
				found(plans.get(a.optString("upid")));
				JSONObject alert = o("alid", ++seq, "upid", a.optString("upid"), "uuid", me, "timeDiff", a.optInt("timeDiff"), "timestamp", now());
				alerts.add(alert);
				return o("planAlert", alert);
			}
			case "GET notifications/index": {
				boolean unread = p.getOrDefault("groups", "").contains("unread");
				List<JSONObject> mine = filter(notes, n -> n.optString("to").equals(me) && !(unread && n.optBoolean("read")));
				Collections.reverse(mine);
				mine = mine.subList(0, Math.min(mine.size(), num(p.get("limit"), Integer.MAX_VALUE)));
				JSONArray res = new JSONArray();
				for (JSONObject n : mine) {
					res.put(copy(n, "nid", "type", "upid", "sender_uuid", "pmid", "sid", "iid", "text", "timestamp"));
					if (!unread) put(n, "read", true);
				}
				return o("notifications", res);
			}
			case "DELETE notifications": {
				JSONObject n = found(first(notes, x -> x.optString("nid").equals(p.get("nid"))));
				if (!n.optString("to").equals(me)) throw new Fail(403, "Not your notification");
				notes.remove(n);
				return o();
			}
			case "GET activities": return o("activity", found(activities.get(num(p.get("id"), -1))));
			case "GET activities/index": return o("activities", new JSONArray(pick(activities, p.get("ids"))));
			case "POST activities": return o("activity", activity(obj(p.get("activity")).optString("name")));
			case "GET streams": return o("streams", users(filter(users.keySet(), u -> me.equals(users.get(u).optString("owner"))), me));
			case "POST streams": {
				JSONObject s = obj(p.get("stream"));
				JSONArray tags = new JSONArray();
				for (String t : s.optString("tags").toLowerCase().split(",")) if (!t.trim().isEmpty()) tags.put(t.trim());
				JSONObject u = o("uuid", hex(), "firstname", s.optString("name"), "lastname", "", "photo", s.optString("photo"), "isExternal", true, "owner", me, "tags", tags);
				users.put(u.optString("uuid"), u);
				return o("stream", user(u.optString("uuid"), me));
			}
			case "GET venues": return o("venue", venue(found(venues.get(num(p.get("id"), -1)))));
			case "GET venues/index": return venuesIndex(p);
			case "POST venues": {
				JSONObject v = obj(p.get("venue")), c = v.optJSONObject("coords");
				JSONObject venue = copy(v, "name", "address", "city", "state", "country", "zipCode");
				put(venue, "vid", ++seq);
				put(venue, "lat", c == null ? 0 : c.optDouble("lat"));
				put(venue, "long", c == null ? 0 : c.optDouble("long"));
				venues.put(seq, venue);
				return o("venue", venue(venue));
			}
			case "GET photo/index": {
				JSONObject res = new JSONObject();
				for (String kw : strings(p.get("keywords"))) {
					put(res, kw, new JSONArray(photos(kw)));
				}
				return o("photos", res);
			}
			case "POST invites": {
				JSONObject i = obj(p.get("invite"));
				JSONObject inv = o("iid", ++seq, "externalContact", i.optString("externalContact"), "externalType", i.optInt("externalType"),
						"externalName", i.optString("externalName"), "inviter", me, "timestamp", now());
				invites.add(inv);
				return o("invite", inv);
			}
			case "PUT devices": device(me, p.get("type"), p.get("identifier"), p.get("osversion")); return o();
			case "POST user-preferences": {
				JSONArray interests = new JSONArray();
				for (String s : strings(p.get("json"))) interests.put(s.toLowerCase());
				put(users.get(me), "interests", interests);
				return interests;
			}
			case "GET feed-networks/index": return o("networks", networks);
			case "GET feed-networks": return o("network", found(first(list(networks), n -> n.optString("networkId").equals(p.get("id")))));
			case "GET feeds/index": {
				List<String> src = strings(p.get("source"));
				JSONObject time = obj(p.get("time")), loc = obj(p.get("loc"));
				JSONArray feeds = new JSONArray();
				for (JSONObject pl : plans.values()) {
					JSONObject a = users.get(pl.optString("uuid"));
					if (!src.contains(a.optString("networkId")) || !inTime(pl, time) || !near(pl, loc)) continue;
					JSONObject cover = first(media, m -> m.optString("umid").equals(pl.optString("umid")));
					JSONObject f = copy(pl, "upid", "umid", "vid", "aid", "startDate", "endDate");
					put(f, "timeStamp", pl.optLong("timestamp"));
					put(f, "networkId", a.optInt("networkId"));
					put(f, "feedUrl", pl.optString("externalId"));
					put(f, "img", cover == null ? "" : cover.optString("uri"));
					feeds.put(f);
				}
				return o("feeds", feeds);
			}
		}
		throw new Fail(404, "No such call: " + r.method + " " + r.path);
	}

	// ---- legacy login/ and account/ calls: form fields in, {"success":true,...} out

	private JSONObject legacy(Req r) {
		Map<String, String> f = r.p;
		switch (r.path) {
			case "login/rawr/": {
				JSONObject u = byEmail(f.get("login"));
				if (u == null || !u.optString("pass").equals(f.get("pass"))) throw new Fail(1, "Invalid login or password");
				return o("usr", account(u, login(u)));
			}
			case "login/fbrawr/": {
				JSONObject u = first(users.values(), x -> !x.optString("fbid").isEmpty() && x.optString("fbid").equals(f.get("fbid")));
				if (u == null) u = byEmail(f.get("email"));
				if (u == null) throw new Fail(1, "Unknown Facebook user");
				set(u, "fbid", f.get("fbid"));
				set(u, "fbtoken", f.get("fbtoken"));
				return o("usr", account(u, login(u)));
			}
			case "login/fsrawr/": {
				JSONObject u = byEmail(f.get("email"));
				if (u == null) throw new Fail(1, "Unknown Foursquare user");
				set(u, "fstoken", f.get("fstoken"));
				device(u.optString("uuid"), "android", f.get("deviceId"), "");
				return o("usr", account(u, login(u)));
			}
			case "login/monster/": {
				String email = f.getOrDefault("email", "").trim();
				if (byEmail(email) != null) throw new Fail(1, "Duplicate Email");
				JSONObject u = o("uuid", hex(), "email", email, "isExternal", false);
				for (String[] k : new String[][]{{"firstname", "firstName"}, {"lastname", "lastName"}, {"pass", "pass"}, {"mobilenum", "mobile"}, {"fbid", "fbid"}, {"fbtoken", "fbtoken"}})
					put(u, k[0], f.getOrDefault(k[1], ""));
				String uuid = u.optString("uuid");
				users.put(uuid, u);
				device(uuid, f.get("deviceType"), f.get("deviceId"), "");
				for (JSONObject i : invites) {
					String c = i.optString("externalContact");
					if (!c.isEmpty() && (c.equalsIgnoreCase(email) || c.equals(u.optString("mobilenum")) || c.equals(u.optString("fbid")))) {
						edges.put(uuid + ">" + i.optString("inviter"), now());
						edges.put(i.optString("inviter") + ">" + uuid, now());
					}
				}
				return o("usr", account(u, login(u)));
			}
		}
		String me = sessions.get(r.token);
		if (me == null || !me.equals(r.uuid)) throw new Fail(1, "Invalid session");
		JSONObject u = users.get(me);
		switch (r.path) {
			case "login/signoff/":
				sessions.remove(r.token);
				String dev = f.getOrDefault("deviceId", "");
				devices.removeIf(d -> d.optString("uuid").equals(me) && (dev.isEmpty() ? "android".equals(d.optString("type")) : dev.equals(d.optString("identifier"))));
				return o();
			case "account/self/": return o("account", account(u, r.token));
			case "account/update/": {
				String email = f.getOrDefault("email", "").trim();
				JSONObject other = email.isEmpty() ? null : byEmail(email);
				if (other != null && other != u) throw new Fail(3, "Duplicate Email");
				if (!f.getOrDefault("newpass", "").isEmpty() && !u.optString("pass").equals(f.get("oldpass"))) throw new Fail(3, "Wrong password");
				set(u, "pass", f.get("newpass"));
				for (String k : new String[]{"firstname", "lastname", "email", "photo", "mobilenum", "fbid", "fbtoken", "fsid", "fstoken", "twid", "twkey", "twtoken"})
					if (!"false".equals(f.get(k))) set(u, k, k.equals("email") ? email : k.equals("mobilenum") ? digits(f.get(k)) : f.get(k));
				if ("false".equals(f.get("fbtoken"))) clear(u, "fbid", "fbtoken");
				if ("false".equals(f.get("fstoken"))) clear(u, "fsid", "fstoken");
				if ("false".equals(f.get("twtoken"))) clear(u, "twid", "twname", "twkey", "twtoken");
				return o("account", account(u, r.token));
			}
			case "account/inviteuser/": {
				for (JSONObject i : list(arr(f.get("users")))) {
					int type = Arrays.asList("", "email", "sms", "fb", "tw").indexOf(i.optString("mediumType"));
					invites.add(o("iid", ++seq, "externalContact", i.optString("mediumId"), "externalType", Math.max(type, 0),
							"externalName", i.optString("name"), "inviter", me, "timestamp", now()));
				}
				return o();
			}
			case "account/addcontact/": befriend(me, f.get("contactuuid")); return o("contacts", users(friends(me), me));
			case "account/removecontact/":
				edges.remove(me + ">" + f.get("contactuuid"));
				edges.remove(f.get("contactuuid") + ">" + me);
				return o("contacts", users(friends(me), me));
			case "account/searchcontacts/": return o("contacts", users(search(f.getOrDefault("search", ""), me, false), me));
			case "account/friends/": return o("friends", o("cb", users(friends(me), me), "fb", new JSONArray(), "fs", new JSONArray(), "tw", new JSONArray()));
		}
		throw new Fail(0, "No such call: " + r.path);
	}

	private String login(JSONObject u) {
		String token = hex();
		sessions.put(token, u.optString("uuid"));
		return token;
	}

	private JSONObject account(JSONObject u, String token) {
		JSONObject a = user(u.optString("uuid"), u.optString("uuid"));
		put(a, "token", token);
		return a;
	}

	private JSONObject byEmail(String email) {
		String e = email == null ? "" : email.trim();
		return e.isEmpty() ? null : first(users.values(), u -> u.optString("email").equalsIgnoreCase(e));
	}

	private void device(String uuid, String type, String id, String os) {
		if (id == null || id.isEmpty()) return;
		devices.removeIf(d -> d.optString("identifier").equals(id));
		devices.add(o("uuid", uuid, "type", type, "identifier", id, "osversion", os));
	}

	// ---- users, friends, streams

	private JSONObject user(String uuid, String me) {
		JSONObject u = uuid == null ? null : users.get(uuid);
		if (u == null) return null;
		boolean ext = u.optBoolean("isExternal");
		JSONObject j = o("uuid", uuid, "id", uuid, "id_cannonball", uuid, "name", name(uuid), "isExternal", ext, "is_external", ext,
				"is_cannonball", true, "mediumType", "cb");
		for (String k : PUBLIC) put(j, k, u.optString(k));
		// The back-end answers a phone number with a one-character prefix ("1") before the 10 digits it was given.
		if (!u.optString("mobilenum").isEmpty()) put(j, "mobilenum", "1" + u.optString("mobilenum"));
		for (String k : SECRET) put(j, k, uuid.equals(me) ? u.optString(k) : "");
		return j;
	}

	private JSONArray users(Collection<String> ids, String me) {
		JSONArray a = new JSONArray();
		for (String id : new LinkedHashSet<>(ids)) if (users.containsKey(id)) a.put(user(id, me));
		return a;
	}

	private String name(String uuid) {
		JSONObject u = users.get(uuid);
		return u == null ? "" : (u.optString("firstname") + " " + u.optString("lastname")).trim();
	}

	private boolean stream(String uuid) {
		return users.containsKey(uuid) && users.get(uuid).optBoolean("isExternal");
	}

	private boolean friends(String a, String b) {
		return !stream(a) && !stream(b) && edges.containsKey(a + ">" + b) && edges.containsKey(b + ">" + a);
	}

	private List<String> friends(String a) {
		return filter(users.keySet(), b -> friends(a, b));
	}

	private List<String> follows(String a) {
		return filter(users.keySet(), s -> stream(s) && edges.containsKey(a + ">" + s));
	}

	/** Pending requests sent to a (incoming) or by a. */
	private List<String> requests(String a, boolean incoming) {
		return filter(users.keySet(), b -> !stream(a) && !stream(b) && edges.containsKey(incoming ? b + ">" + a : a + ">" + b)
				&& !edges.containsKey(incoming ? a + ">" + b : b + ">" + a));
	}

	private int followers(String s) {
		return filter(users.keySet(), u -> edges.containsKey(u + ">" + s)).size();
	}

	private JSONObject befriend(String me, String target) {
		found(users.get(target));
		if (!me.equals(target) && !edges.containsKey(me + ">" + target)) {
			edges.put(me + ">" + target, now());
			if (!stream(target)) {
				boolean accept = edges.containsKey(target + ">" + me);
				note(target, accept ? "friend-connection" : "friend-request", me, "", accept ? "accepted your friend request" : "wants to be your friend");
			}
		}
		return friendsIndex(me, me, 0, Integer.MAX_VALUE);
	}

	private JSONObject friendsIndex(String uuid, String me, int offset, int length) {
		found(users.get(uuid));
		List<String> all = friends(uuid);
		all.addAll(follows(uuid));
		List<String> page = all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + length, all.size()));
		JSONObject res = o("friends", new JSONArray(page), "friendCount", all.size(), "offset", offset, "length", page.size());
		if (uuid.equals(me)) {
			put(res, "requests", new JSONArray(requests(me, true)));
			put(res, "invites", new JSONArray(requests(me, false)));
			put(res, "facebook", new JSONArray());
			put(res, "twitter", new JSONArray());
			put(res, "award", JSONObject.NULL);
		}
		return res;
	}

	private List<String> search(String keyword, String me, boolean withStreams) {
		String kw = keyword.trim().toLowerCase();
		return filter(users.keySet(), id -> {
			JSONObject u = users.get(id);
			if (id.equals(me) || kw.isEmpty()) return false;
			if (stream(id)) return withStreams && (name(id).toLowerCase().contains(kw) || u.optJSONArray("tags") != null && u.optJSONArray("tags").toString().toLowerCase().contains(kw));
			return name(id).toLowerCase().contains(kw) || u.optString("email").toLowerCase().contains(kw);
		});
	}

	private boolean tagged(String id, String tag) {
		JSONArray t = users.get(id).optJSONArray("tags");
		for (int i = 0; t != null && i < t.length(); i++) if (t.optString(i).equalsIgnoreCase(tag)) return true;
		return false;
	}

	private JSONObject usersIndex(Map<String, String> p, String me) {
		if (p.containsKey("ids")) return o("users", users(strings(p.get("ids")), me));
		if (p.containsKey("keyword")) return o("users", users(search(p.get("keyword"), me, true), me));
		if (p.containsKey("badges")) return o("badges", badges(me));
		if (p.containsKey("upcoming")) return upcoming(me, num(p.get("offset"), 0), num(p.get("limit"), Integer.MAX_VALUE));
		List<String> streams = filter(users.keySet(), this::stream);
		Comparator<String> byFollowers = Comparator.comparingInt(this::followers).reversed();
		if (p.containsKey("tags")) {
			streams = filter(streams, s -> tagged(s, p.get("tags")));
			if (p.containsKey("recommended")) streams.sort(byFollowers);
		} else if (p.containsKey("recommended")) {
			JSONArray interests = users.get(me).optJSONArray("interests");
			streams = filter(streams, s -> !edges.containsKey(me + ">" + s) && !me.equals(users.get(s).optString("owner")));
			streams.sort(Comparator.comparingInt((String s) -> -overlap(s, interests)).thenComparing(byFollowers));
		} else if (p.containsKey("trending")) {
			streams.sort(Comparator.comparingInt((String s) -> -followers(s) - filter(plans.values(), pl -> pl.optString("uuid").equals(s)).size()));
		} else throw new Fail(400, "Unknown users index");
		return o("users", users(streams, me));
	}

	private int overlap(String s, JSONArray interests) {
		int n = 0;
		for (int i = 0; interests != null && i < interests.length(); i++) if (tagged(s, interests.optString(i))) n++;
		return n;
	}

	/** Badges of the seed whose rule ("plans", "checkins" or "friends", count) the caller meets, dated when met. */
	private JSONArray badges(String me) {
		List<Long> made = new ArrayList<>(), checkins = new ArrayList<>(), met = new ArrayList<>();
		for (JSONObject pl : plans.values()) if (me.equals(pl.optString("creator"))) made.add(pl.optLong("created"));
		for (JSONObject s : statuses) if (me.equals(s.optString("uuid")) && s.optInt("status") == 4) checkins.add(s.optLong("timestamp"));
		for (String f : friends(me)) met.add(Math.max(edges.get(me + ">" + f), edges.get(f + ">" + me)));
		Collections.sort(met);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String tz = users.get(me).optString("timezone");
		if (!tz.isEmpty()) format.setTimeZone(TimeZone.getTimeZone(tz));
		JSONArray res = new JSONArray();
		for (JSONObject b : list(badges)) {
			List<Long> times = "plans".equals(b.optString("rule")) ? made : "checkins".equals(b.optString("rule")) ? checkins : met;
			int n = b.optInt("count", 1);
			if (times.size() < n) continue;
			JSONObject badge = copy(b, "id", "name", "picture");
			put(badge, "awarded", o("date", format.format(new Date(times.get(n - 1) * 1000))));
			res.put(badge);
		}
		return res;
	}

	// ---- plans and what hangs off them

	private JSONObject newPlan(JSONObject in, String me) {
		String slave = in.optString("slaveUuid"), author = me;
		if (stream(slave) && me.equals(users.get(slave).optString("owner"))) author = slave;
		long now = now();
		JSONObject pl = o("upid", hex(), "uuid", author, "creator", me, "umid", null, "type", stream(author) ? "external" : "",
				"aid", in.optInt("aid"), "vid", in.optInt("vid"), "startDate", in.optLong("startDate"), "endDate", in.optLong("endDate"),
				"timestamp", now, "created", now, "externalId", in.optString("externalId"), "allDay", in.optBoolean("allDay"),
				"flag", in.optString("flag"), "repeat", in.optJSONObject("repeat"));
		plans.put(pl.optString("upid"), pl);
		Set<String> to = new LinkedHashSet<>(friends(me));
		if (stream(author)) to.addAll(filter(users.keySet(), u -> edges.containsKey(u + ">" + pl.optString("uuid"))));
		for (String u : to) note(u, "create-plan", me, pl.optString("upid"), "created a plan: " + title(pl));
		return pl;
	}

	private JSONObject editPlan(JSONObject pl, JSONObject in, String me) {
		if (!me.equals(pl.optString("uuid")) && !me.equals(pl.optString("creator"))) throw new Fail(403, "Only the author may edit");
		for (String k : new String[]{"aid", "startDate", "endDate", "vid", "umid"})
			if (in.has(k)) put(pl, k, k.equals("umid") ? in.optString(k) : (Object) in.optLong(k));
		put(pl, "timestamp", now());
		for (String u : members(pl)) if (!u.equals(me)) note(u, "change-in-plan", me, pl.optString("upid"), "changed the plan " + title(pl));
		return pl;
	}

	private JSONObject plan(JSONObject pl) {
		JSONObject j = copy(pl, PLAN);
		int attending = 0;
		for (String u : members(pl)) if (latest(pl.optString("upid"), u) == 3 || latest(pl.optString("upid"), u) == 4) attending++;
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray rec = new JSONArray();
		List<Long> starts = starts(pl);
		for (long t : starts) if (starts.size() > 1) rec.put(utc.format(new Date(t * 1000)));
		put(j, "recurrence", rec);
		put(j, "metadata", o("data", o("attendees", o("attending", attending))));
		put(j, "award", null);
		return j;
	}

	/** Start times of the plan's occurrences (the first, then the repeats up to repeat.end). */
	private List<Long> starts(JSONObject pl) {
		List<Long> res = new ArrayList<>(List.of(pl.optLong("startDate")));
		JSONObject rep = pl.optJSONObject("repeat");
		int field = rep == null ? -1 : Arrays.asList("daily", "weekly", "monthly", "yearly").indexOf(rep.optString("frequency"));
		if (field < 0) return res;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(pl.optLong("startDate") * 1000);
		for (int i = 0; i < 1000; i++) {
			c.add(new int[]{Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[field], Math.max(1, rep.optInt("every", 1)));
			if (c.getTimeInMillis() / 1000 > rep.optLong("end")) break;
			res.add(c.getTimeInMillis() / 1000);
		}
		return res;
	}

	private String title(JSONObject pl) {
		JSONObject a = activities.get(pl.optInt("aid"));
		return a == null ? "a plan" : a.optString("name");
	}

	/** The caller's latest status on the plan, -1 if none. */
	private int latest(String upid, String uuid) {
		int s = -1;
		for (JSONObject st : statuses) if (st.optString("upid").equals(upid) && st.optString("uuid").equals(uuid)) s = st.optInt("status");
		return s;
	}

	/** Author, creator, users with a status, and invited users of the plan. */
	private Set<String> members(JSONObject pl) {
		String upid = pl.optString("upid");
		Set<String> m = new LinkedHashSet<>(List.of(pl.optString("uuid"), pl.optString("creator")));
		for (JSONObject s : statuses) if (s.optString("upid").equals(upid)) m.add(s.optString("uuid"));
		for (JSONObject i : planInvites) if (i.optString("upid").equals(upid) && !i.optString("invitee").isEmpty()) m.add(i.optString("invitee"));
		m.removeIf(u -> !users.containsKey(u) || stream(u));
		return m;
	}

	private boolean visible(JSONObject pl, String me) {
		String a = pl.optString("uuid");
		return stream(a) || friends(me, a) || members(pl).contains(me);
	}

	private boolean inGroups(JSONObject pl, String me, List<String> groups) {
		String upid = pl.optString("upid"), a = pl.optString("uuid");
		int s = latest(upid, me);
		return groups.contains("mine") && (a.equals(me) || me.equals(pl.optString("creator")) || s >= 2)
				|| groups.contains("invites") && (s == 0 || first(planInvites, i -> i.optString("upid").equals(upid) && i.optString("invitee").equals(me)) != null)
				|| groups.contains("friends") && friends(me, a)
				|| groups.contains("external") && stream(a) && edges.containsKey(me + ">" + a);
	}

	/** Each bound optional; a plan matches when one of its occurrences does (endDate 0 counts as startDate). */
	private boolean inTime(JSONObject pl, JSONObject t) {
		long length = Math.max(0, pl.optLong("endDate") - pl.optLong("startDate"));
		for (long start : starts(pl)) {
			long end = start + length;
			if ((!t.has("startMin") || start >= t.optLong("startMin")) && (!t.has("startMax") || start <= t.optLong("startMax"))
					&& (!t.has("endMin") || end >= t.optLong("endMin")) && (!t.has("endMax") || end <= t.optLong("endMax"))) return true;
		}
		return false;
	}

	/** Within loc.radius miles of loc; no filter without a fix (lat = long = 0 or absent). */
	private boolean near(JSONObject pl, JSONObject loc) {
		return nearVenue(venues.get(pl.optInt("vid")), loc);
	}

	private boolean nearVenue(JSONObject v, JSONObject loc) {
		double lat = loc.optDouble("lat", 0), lon = loc.optDouble("long", 0);
		if (lat == 0 && lon == 0) return true;
		return v != null && miles(v, lat, lon) <= loc.optDouble("radius", 24900);
	}

	private static double miles(JSONObject v, double lat, double lon) {
		double dLat = Math.toRadians(v.optDouble("lat") - lat), dLon = Math.toRadians(v.optDouble("long") - lon);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(v.optDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	private JSONObject plansIndex(Map<String, String> p, String me) {
		List<JSONObject> res;
		if (p.containsKey("ids")) {
			res = pick(plans, p.get("ids"));
		} else {
			List<String> groups = strings(p.getOrDefault("groups", "[\"mine\",\"invites\",\"friends\",\"external\"]"));
			List<String> who = p.containsKey("friends") ? strings(p.get("friends")) : null;
			List<String> exclude = strings(p.getOrDefault("excludeStatus", "[]"));
			JSONObject time = obj(p.get("time")), loc = obj(p.get("loc"));
			boolean challenge = "true".equals(p.get("challenge"));
			res = filter(plans.values(), pl -> (who == null ? inGroups(pl, me, groups)
					: visible(pl, me) && (who.contains(pl.optString("uuid")) || who.stream().anyMatch(u -> latest(pl.optString("upid"), u) == 3 || latest(pl.optString("upid"), u) == 4)))
					&& inTime(pl, time) && near(pl, loc) && !exclude.contains(String.valueOf(latest(pl.optString("upid"), me)))
					&& (!challenge || "challenge".equals(pl.optString("flag"))));
			res.sort(Comparator.comparingLong(pl -> pl.optLong("startDate")));
			res = res.subList(0, Math.min(res.size(), num(p.get("limit"), Integer.MAX_VALUE)));
		}
		return bundle(res, me);
	}

	/** Upcoming plans of streams and friends the caller can discover: followed streams and friends first. */
	private JSONObject upcoming(String me, int offset, int limit) {
		long now = now();
		List<JSONObject> res = filter(plans.values(), pl -> (stream(pl.optString("uuid")) || friends(me, pl.optString("uuid")))
				&& starts(pl).stream().anyMatch(t -> t >= now));
		res.sort(Comparator.comparing((JSONObject pl) -> !edges.containsKey(me + ">" + pl.optString("uuid"))).thenComparingLong(pl -> pl.optLong("startDate")));
		return bundle(res.subList(Math.min(offset, res.size()), (int) Math.min((long) offset + limit, res.size())), me);
	}

	/** The verbose plans bundle: everything the plans refer to, all at the top level. */
	private JSONObject bundle(List<JSONObject> ps, String me) {
		Set<String> upids = ps.stream().map(pl -> pl.optString("upid")).collect(Collectors.toSet());
		Predicate<JSONObject> ofPlans = x -> upids.contains(x.optString("upid"));
		List<JSONObject> st = filter(statuses, ofPlans), inv = filter(planInvites, ofPlans), msg = filter(messages, ofPlans),
				med = filter(media, ofPlans), lk = filter(likes, ofPlans);
		Set<String> who = new LinkedHashSet<>();
		Set<Integer> aids = new LinkedHashSet<>(), vids = new LinkedHashSet<>();
		JSONArray pa = new JSONArray(), acts = new JSONArray(), vens = new JSONArray();
		for (JSONObject pl : ps) {
			pa.put(plan(pl));
			who.add(pl.optString("uuid"));
			aids.add(pl.optInt("aid"));
			vids.add(pl.optInt("vid"));
		}
		for (int aid : aids) if (activities.containsKey(aid)) acts.put(activities.get(aid));
		for (int vid : vids) if (venues.containsKey(vid)) vens.put(venue(venues.get(vid)));
		for (List<JSONObject> l : List.of(st, msg, med, lk)) for (JSONObject x : l) who.add(x.optString("uuid"));
		for (JSONObject i : inv) Collections.addAll(who, i.optString("inviter"), i.optString("invitee"));
		return o("plans", pa, "activities", acts, "venues", vens, "users", users(who, me), "planStatuses", new JSONArray(st),
				"invites", new JSONArray(inv), "messages", new JSONArray(msg), "media", new JSONArray(med), "likes", new JSONArray(lk));
	}

	private JSONObject status(JSONObject in, String me) {
		JSONObject pl = found(plans.get(in.optString("upid")));
		int s = in.optInt("status");
		JSONObject row = o("sid", ++seq, "upid", pl.optString("upid"), "uuid", me, "status", s, "timestamp", now(), "visibility", in.optInt("visibility"));
		statuses.add(row);
		String type = s == 3 ? "someone-attending" : s == 4 ? "someone-checks-in" : s == 1 ? "someone-not-attending" : null;
		String text = s == 3 ? "is going to " : s == 4 ? "checked in at " : "is not going to ";
		if (type != null) for (String u : members(pl)) if (!u.equals(me)) note(u, type, me, pl.optString("upid"), text + title(pl), "sid", row.optInt("sid"));
		return row;
	}

	private JSONObject invite(JSONObject in, String me) {
		JSONObject pl = found(plans.get(in.optString("upid")));
		String contact = in.optString("externalContact"), invitee = in.optString("invitee");
		int type = in.optInt("externalType");
		if (invitee.isEmpty() && !contact.isEmpty()) {
			String[] keys = {null, "email", "mobilenum", "fbid", "twid"};
			JSONObject u = users.containsKey(contact) ? users.get(contact)
					: first(users.values(), x -> type > 0 && type < 5 ? contact.equalsIgnoreCase(x.optString(keys[type])) : contact.equalsIgnoreCase(x.optString("email")) || contact.equals(x.optString("mobilenum")) || contact.equals(x.optString("fbid")));
			if (u != null) invitee = u.optString("uuid");
		}
		String who = invitee;
		JSONObject old = first(planInvites, i -> i.optString("upid").equals(pl.optString("upid")) && (who.isEmpty() ? i.optString("externalContact").equals(contact) : i.optString("invitee").equals(who)));
		if (old != null) return old;
		JSONObject inv = o("iid", ++seq, "upid", pl.optString("upid"), "uuid", who, "invitee", who, "inviter", me, "externalContact", contact,
				"externalType", type, "externalName", in.optString("externalName"), "timestamp", now());
		planInvites.add(inv);
		if (users.containsKey(who) && latest(pl.optString("upid"), who) < 0) {
			JSONObject row = o("sid", ++seq, "upid", pl.optString("upid"), "uuid", who, "status", 0, "timestamp", now(), "visibility", 5000);
			statuses.add(row);
			note(who, "invited-to-plan", me, pl.optString("upid"), "invited you to " + title(pl), "iid", inv.optInt("iid"), "sid", row.optInt("sid"));
		}
		return inv;
	}

	private JSONObject message(JSONObject in, String me) {
		JSONObject pl = found(plans.get(in.optString("upid")));
		long created = in.optLong("created");
		JSONObject m = o("pmid", ++seq, "upid", pl.optString("upid"), "uuid", me, "text", in.optString("text"), "created", created == 0 ? now() : created);
		messages.add(m);
		for (String u : members(pl)) if (!u.equals(me)) note(u, "message-in-plan", me, pl.optString("upid"), "commented on " + title(pl) + ": " + m.optString("text"), "pmid", m.optInt("pmid"));
		return m;
	}

	private JSONObject addMedia(JSONObject in, String me) {
		JSONObject pl = found(plans.get(in.optString("upid")));
		long now = now();
		JSONObject m = o("umid", hex(), "upid", pl.optString("upid"), "uuid", me, "uri", in.optString("uri"), "thumbnail", null,
				"type", in.optInt("type", 1), "created", now, "timestamp", now);
		media.add(m);
		if (in.optBoolean("isDefault")) {
			put(pl, "umid", m.optString("umid"));
			put(pl, "timestamp", now);
		}
		return m;
	}

	private JSONObject activity(String name) {
		JSONObject a = first(activities.values(), x -> x.optString("name").equalsIgnoreCase(name.trim()));
		if (a == null) activities.put(++seq, a = o("aid", seq, "name", name.trim()));
		return a;
	}

	/** Stored image URLs for a keyword: media of plans with that activity or at a venue of that name, photos of streams with that tag. */
	private List<String> photos(String kw) {
		Set<String> res = new LinkedHashSet<>();
		for (JSONObject m : media) {
			JSONObject pl = plans.get(m.optString("upid")), v = pl == null ? null : venues.get(pl.optInt("vid"));
			if (pl != null && (title(pl).equalsIgnoreCase(kw) || v != null && v.optString("name").equalsIgnoreCase(kw))) res.add(m.optString("uri"));
		}
		for (String s : users.keySet()) if (stream(s) && tagged(s, kw) && !users.get(s).optString("photo").isEmpty()) res.add(users.get(s).optString("photo"));
		return new ArrayList<>(res);
	}

	private void note(String to, String type, String sender, String upid, String text, Object... extra) {
		JSONObject n = o("nid", String.valueOf(++seq), "to", to, "type", type, "upid", upid, "sender_uuid", sender, "pmid", "", "sid", "", "iid", "",
				"text", name(sender) + " " + text, "timestamp", now(), "read", false);
		for (int i = 0; i < extra.length; i += 2) put(n, (String) extra[i], String.valueOf(extra[i + 1]));
		notes.add(n);
	}

	// ---- venues

	private JSONObject venue(JSONObject v) {
		JSONObject j = copy(v, "vid", "name", "address", "city", "state", "country", "zipCode");
		put(j, "fsid", v.optInt("fsid"));
		put(j, "foursquareId", v.optInt("fsid"));
		put(j, "coords", o("lat", v.optDouble("lat"), "long", v.optDouble("long"),
				"X(coord)", String.valueOf(v.optDouble("lat")), "Y(coord)", String.valueOf(v.optDouble("long"))));
		return j;
	}

	private JSONObject venuesIndex(Map<String, String> p) {
		if (p.containsKey("ids")) return o("venues", new JSONArray(pick(venues, p.get("ids")).stream().map(this::venue).collect(Collectors.toList())));
		List<String> words = filter(strings(p.getOrDefault("keywords", "[]")), w -> !w.isEmpty());
		JSONObject loc = obj(p.get("loc"));
		List<JSONObject> res = filter(venues.values(), v -> nearVenue(v, loc) && (words.isEmpty() || words.stream().anyMatch(w -> v.optString("name").toLowerCase().contains(w.toLowerCase()))));
		res.sort(Comparator.comparingDouble(v -> miles(v, loc.optDouble("lat", 0), loc.optDouble("long", 0))));
		return o("venues", new JSONArray(res.stream().map(this::venue).collect(Collectors.toList())));
	}

	// ---- helpers

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String hex() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static <T> T found(T x) {
		if (x == null) throw new Fail(404, "Not found");
		return x;
	}

	private static int num(String s, int otherwise) {
		return s == null || s.isEmpty() ? otherwise : Integer.parseInt(s.trim());
	}

	private static void set(JSONObject u, String key, String value) {
		if (value != null && !value.isEmpty()) put(u, key, value);
	}

	/** A phone number sent back in the form answered ("1" and 10 digits) is stored as its 10 digits. */
	private static String digits(String mobilenum) {
		return mobilenum != null && mobilenum.matches("1\\d{10}") ? mobilenum.substring(1) : mobilenum;
	}

	private static void clear(JSONObject u, String... keys) {
		for (String k : keys) put(u, k, "");
	}

	private static <T> List<T> filter(Collection<T> c, Predicate<T> keep) {
		return c.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
	}

	private static <T> T first(Collection<T> c, Predicate<T> keep) {
		return c.stream().filter(keep).findFirst().orElse(null);
	}

	/** The records named by a JSON array of ids (or one id), skipping unknown ones. */
	private static <K> List<JSONObject> pick(Map<K, JSONObject> m, String ids) {
		List<JSONObject> res = new ArrayList<>();
		for (String id : strings(ids)) for (Map.Entry<K, JSONObject> e : m.entrySet()) if (String.valueOf(e.getKey()).equals(id)) res.add(e.getValue());
		return res;
	}

	/** A JSON array's items as strings, or a plain value as a one-item list. */
	static List<String> strings(String s) {
		List<String> res = new ArrayList<>();
		if (s == null) return res;
		if (!s.trim().startsWith("[")) {
			res.add(s);
			return res;
		}
		JSONArray a = arr(s);
		for (int i = 0; i < a.length(); i++) if (!a.isNull(i)) res.add(a.optString(i));
		return res;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> res = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) res.add(a.optJSONObject(i));
		return res;
	}

	static JSONObject obj(String s) {
		try {
			return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
		} catch (JSONException e) {
			throw new Fail(400, "Bad JSON: " + s);
		}
	}

	static JSONArray arr(String s) {
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			throw new Fail(400, "Bad JSON: " + s);
		}
	}

	/** A new object from key, value pairs; a null value is sent as JSON null. */
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	static void put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject copy(JSONObject from, String... keys) {
		JSONObject j = new JSONObject();
		for (String k : keys) if (from.has(k)) put(j, k, from.opt(k));
		return j;
	}
}
