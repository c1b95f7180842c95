/*
 * Stand-in for MAPI, the app's REST server (ServiceWrapper.MAPI), which can't be had here.
 * A small HTTP server (the JDK's com.sun.net.httpserver with Gson) that keeps users, assignments,
 * messages, offers, pictures, ratings, standby periods and push counts in memory, seeded from
 * /mapi-seed.json, and computes each answer from that state and the request. Written from
 * ServiceWrapper's own calls; the JSON names are the PascalCase fields of the app's models.
 * Run alone: java -cp <classes>:<gson.jar> stubs.mapi.MapiStandIn [port]   (port 80 by default).
 */
package stubs.mapi;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class MapiStandIn {
	static final String DATE = "dd-MM-yyyy HH:mm:ss";
	static final List<String> STATUSES = Arrays.asList("New", "Processing", "Closed", "Pending", "MadeOffer", "Rejected", "WonAssignment");
	static final List<String> PUSH_TYPES = Arrays.asList("Dialog", "Offer", "Picture", "Status");
	/** The calls that answer a list, and so answer a refusal with an empty one. */
	static final List<String> LISTS = Arrays.asList("User/GetVacationPeriods", "Rating/GetSupplierTopRatings",
			"Assignment/GetAssignments", "Assignment/GetAssignmentStatusSuppliers", "Assignment/GetAssignedSuppliers",
			"Assignment/GetMessages", "Offer/Get", "Synchronization/GetAssignmentsDelta",
			"Synchronization/GetAssignmentPictureDelta");
	/** Reads the seed, every field. */
	static final Gson IN = new GsonBuilder().setDateFormat(DATE).create();
	/** Writes answers: only the PascalCase fields (the models' JSON names); lower-case ones are the stand-in's own. */
	static final Gson OUT = new GsonBuilder().setDateFormat(DATE).setExclusionStrategies(new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes f) {
			return Character.isLowerCase(f.getName().charAt(0));
		}

		public boolean shouldSkipClass(Class<?> c) {
			return false;
		}
	}).create();

	static class Cust {
		String Name, Address, Zipcode, City, Email, Telephone;
	}

	static class User extends Cust {
		String UserGuid, UserType;
		String username, password, cvr, conditions, conditionsDate, deviceId;
		int supplierId;
		boolean app;
	}

	static class Found {
		int id;
		String date;
	}

	static class Pic {
		int PictureId, OwnerType;
		String by, color;
		byte[] data;
	}

	static class Asg {
		int Id;
		boolean IsExternal;
		String Status = "New", DisplayId, Name = "", Description = "", UserNote = "", CreateDate, Reminder = "",
				InternalDescription = "", InternalStatus = "";
		Cust Customer;
		List<Pic> Pictures = new ArrayList<Pic>();
		String owner;
		List<Found> found = new ArrayList<Found>();
		long changed;
	}

	static class Msg {
		int MessageId, OwnerType, Type;
		String CreatedDate, Text;
		int a, s;
	}

	static class Offer {
		int Id, SupplierId, BinaryId;
		String SupplierName, Description, CreateDate, OfferReadDate, ActionNote;
		Number Price;
		Boolean IsAccepted;
		int a;
	}

	static class Att {
		int id;
		String name, text;
	}

	static class Rate {
		String Title, Name, Text;
		float Rating;
		int s, a;
		String by;
		boolean jobDone;
	}

	static class Period {
		int Id;
		Date Start, Stop;
		String Cause, by;
	}

	/** A change made by one party (by = its user type) that the other party's push counts show. */
	static class Ev {
		int a, s, by;
		String type;
		long seq;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	List<User> users = new ArrayList<User>();
	List<Asg> assignments = new ArrayList<Asg>();
	List<Msg> messages = new ArrayList<Msg>();
	List<Offer> offers = new ArrayList<Offer>();
	List<Att> attachments = new ArrayList<Att>();
	List<Rate> ratings = new ArrayList<Rate>();
	List<Period> periods = new ArrayList<Period>();
	transient List<Ev> events = new ArrayList<Ev>();
	transient Map<String, Long> cleared = new HashMap<String, Long>();
	transient List<String> reports = new ArrayList<String>();
	transient long seq;
	transient int nextId = 9000;
	transient HttpServer server;

	/** Binds 127.0.0.1:port with fresh state from the seed. */
	public static MapiStandIn start(int port) throws IOException {
		MapiStandIn m;
		try (Reader r = new InputStreamReader(MapiStandIn.class.getResourceAsStream("/mapi-seed.json"), StandardCharsets.UTF_8)) {
			m = IN.fromJson(r, MapiStandIn.class);
		}
		m.init();
		m.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		m.server.createContext("/", m::handle);
		m.server.start();
		return m;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	private void init() throws IOException {
		long now = System.currentTimeMillis();
		for (Asg a : assignments) {
			a.changed = now;
			if (a.DisplayId == null) {
				a.DisplayId = String.valueOf(24000 + a.Id);
			}
			if (a.Customer == null) {
				a.Customer = IN.fromJson(IN.toJson(byGuid(a.owner)), Cust.class);
			}
			for (Pic p : a.Pictures) {
				BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
				int[] px = new int[320 * 240];
				Arrays.fill(px, Integer.decode(p.color));
				im.setRGB(0, 0, 320, 240, px, 0, 320);
				p.data = png(im);
				ev(a.Id, sOf(byGuid(p.by)), p.OwnerType, "Picture");
			}
		}
		for (Msg m : messages) {
			m.MessageId = ++nextId;
			ev(m.a, m.s, m.OwnerType, "Dialog");
		}
		for (Offer o : offers) {
			o.SupplierName = supplier(o.SupplierId).Name;
			ev(o.a, o.SupplierId, 2, "Offer");
			if (o.IsAccepted != null) {
				ev(o.a, o.SupplierId, 1, "Offer");
			}
		}
		for (Period p : periods) {
			p.Id = ++nextId;
		}
	}

	private void handle(HttpExchange x) {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String path = x.getRequestURI().getPath().substring(1);
		try {
			Object r;
			synchronized (this) {
				r = route(path, query(x.getRequestURI().getRawQuery()), x);
			}
			if (r instanceof byte[]) {
				body = (byte[]) r;
				type = body.length > 1 && body[0] == (byte) 0x89 ? "image/png"
						: body.length > 1 && body[0] == (byte) 0xFF ? "image/jpeg" : "text/plain; charset=utf-8";
			} else {
				body = OUT.toJson(r).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Throwable t) {
			// A refusal in the shape the caller reads: an empty list, or an object with the error.
			code = t instanceof Fail ? ((Fail) t).code : 500;
			body = OUT.toJson(LISTS.contains(path) ? new ArrayList<Object>()
					: map("Error", String.valueOf(t.getMessage()), "IsSuccess", false, "Success", false))
					.getBytes(StandardCharsets.UTF_8);
		}
		try {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			x.close();
		}
	}

	private Object route(String path, Map<String, String> q, HttpExchange x) throws Exception {
		switch (path) {
		case "Authentication/Authenticate": {
			// The credentials come as a form in the POST body, never in the URL.
			q = query("POST".equals(x.getRequestMethod()) ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null);
			User u = byName(q.get("username"));
			String error = u == null ? "Brugernavnet findes ikke"
					: !u.password.equals(q.get("password")) ? "Forkert adgangskode" : "";
			if (error.isEmpty()) {
				u.deviceId = q.get("deviceId");
			}
			return map("UserGuid", error.isEmpty() ? u.UserGuid : "", "UserType", error.isEmpty() ? u.UserType : "", "Error", error);
		}
		case "User/GetForgottenPassword":
			return map("Error", byName(q.get("username")) != null ? "" : "Brugernavnet findes ikke");
		case "User/GetAccountInfo":
		case "User/GetRequesterAccountInfo":
			return user(q);
		case "User/GetVacationPeriods": {
			User u = user(q);
			List<Period> list = new ArrayList<Period>();
			for (Period p : periods) {
				if (p.by.equals(u.UserGuid)) {
					list.add(p);
				}
			}
			list.sort(Comparator.comparing((Period p) -> p.Start));
			return list;
		}
		case "User/AddStandbyPeriod": {
			Period p = new Period();
			p.by = user(q).UserGuid;
			p.Start = new SimpleDateFormat("MM-dd-yyyy").parse(q.get("startDate"));
			p.Stop = new SimpleDateFormat("MM-dd-yyyy").parse(q.get("endDate"));
			p.Cause = q.get("cause");
			if (p.Stop.before(p.Start) || empty(p.Cause)) {
				throw new Fail(400, "Ugyldig periode");
			}
			p.Id = ++nextId;
			periods.add(p);
			return p;
		}
		case "User/RemoveStandbyPeriod": {
			User u = user(q);
			int id = num(q, "periodId");
			return map("Error", periods.removeIf(p -> p.Id == id && p.by.equals(u.UserGuid)) ? "" : "Perioden findes ikke");
		}
		case "User/GetSupplierFull": {
			user(q);
			User s = supplier(num(q, "supplierId"));
			return map("Id", s.supplierId, "Name", s.Name, "Cvr", s.cvr, "Address", s.Address, "Zipcode", s.Zipcode, "City", s.City,
					"Email", s.Email, "Telephone", s.Telephone, "TotalNumberRatings", ratingsOf(s.supplierId).size(),
					"AverageRating", average(s.supplierId));
		}
		case "User/GetSupplierConditions": {
			User s = supplier(num(q, "supplierId"));
			return map("Success", true, "SupplierId", s.supplierId, "ConditionText", s.conditions, "CreateDate", s.conditionsDate,
					"EditDate", s.conditionsDate);
		}
		case "Rating/RateSupplier": {
			User u = user(q);
			Asg a = asg(u, q);
			int s = num(q, "supplierId");
			int rating = num(q, "rating");
			if (!u.UserType.equals("1") || !isFound(a, s) || rating < 1 || rating > 5) {
				throw new Fail(400, "Bedømmelsen kunne ikke gemmes");
			}
			Rate r = new Rate();
			r.Title = a.Name;
			r.Name = u.Name;
			r.Text = q.get("comment");
			r.Rating = rating;
			r.s = s;
			r.a = a.Id;
			r.by = u.UserGuid;
			r.jobDone = Boolean.parseBoolean(q.get("jobDone"));
			ratings.add(r);
			return map("Error", "", "Rating", rating, "JobDone", r.jobDone, "Comment", r.Text);
		}
		case "Rating/GetSupplierTopRatings": {
			user(q);
			List<Rate> list = ratingsOf(supplier(num(q, "supplierId")).supplierId);
			list.sort(Comparator.comparing((Rate r) -> -r.Rating));
			return list.subList(0, Math.min(5, list.size()));
		}
		case "Assignment/GetAssignments": {
			User u = user(q);
			List<Asg> list = new ArrayList<Asg>();
			for (Asg a : assignments) {
				if (visible(u, a)) {
					list.add(a);
				}
			}
			return list;
		}
		case "Assignment/GetAssignment":
			return asg(user(q), q);
		case "Assignment/GetAssignmentStatus": {
			Asg a = asg(user(q), q);
			int n = a.found.size();
			boolean over = a.Status.equals("Closed") || a.Status.equals("Rejected");
			String text = over ? "Opgaven er afsluttet"
					: n == 0 ? "Vi leder efter håndværkere til din opgave"
					: n + (n == 1 ? " håndværker" : " håndværkere") + " fundet til din opgave";
			String last = n == 0 ? a.CreateDate : a.found.get(n - 1).date;
			return map("Text", text, "NextActionDate", over ? "" : format(new SimpleDateFormat(DATE).parse(last).getTime() + 2 * 86400000L));
		}
		case "Assignment/GetAssignmentStatusSuppliers": {
			User u = user(q);
			List<Object> list = new ArrayList<Object>();
			for (Found f : found(u, asg(u, q))) {
				User s = supplier(f.id);
				list.add(map("Id", f.id, "Name", s.Name, "AverageRating", average(f.id), "FoundDate", f.date, "IsAppUser", s.app));
			}
			return list;
		}
		case "Assignment/GetAssignedSuppliers": {
			User u = user(q);
			Asg a = asg(u, q);
			List<Object> list = new ArrayList<Object>();
			for (Found f : found(u, a)) {
				List<Msg> thread = thread(a.Id, f.id);
				Msg last = thread.isEmpty() ? null : thread.get(0);
				list.add(map("Id", f.id, "AssignmentId", a.Id, "Name", supplier(f.id).Name, "LastMessage", last == null ? "" : last.Text,
						"LastMessageTime", last == null ? "" : last.CreatedDate, "LastMessageOwner", last == null ? 0 : last.OwnerType,
						"MessageCount", thread.size()));
			}
			return list;
		}
		case "Assignment/AddMessage": {
			User u = user(q);
			Asg a = asg(u, q);
			int s = u.supplierId > 0 ? u.supplierId : num(q, "carbonCopyId");
			if (empty(q.get("message")) || !isFound(a, s)) {
				throw new Fail(400, "Beskeden kunne ikke sendes");
			}
			Msg m = new Msg();
			m.MessageId = ++nextId;
			m.OwnerType = Integer.parseInt(u.UserType);
			m.CreatedDate = format(System.currentTimeMillis());
			m.Text = q.get("message");
			m.a = a.Id;
			m.s = s;
			messages.add(m);
			ev(a.Id, s, m.OwnerType, "Dialog");
			return m;
		}
		case "Assignment/GetMessages": {
			User u = user(q);
			return thread(asg(u, q).Id, u.supplierId > 0 ? u.supplierId : num(q, "supplierId"));
		}
		case "Assignment/AddPicture": {
			User u = user(q);
			Asg a = asg(u, q);
			byte[] data = part(x.getRequestBody().readAllBytes(), x.getRequestHeaders().getFirst("Content-Type"), "picture");
			if (data == null || data.length == 0) {
				throw new Fail(400, "Intet billede");
			}
			Pic p = new Pic();
			p.PictureId = ++nextId;
			p.OwnerType = Integer.parseInt(u.UserType);
			p.by = u.UserGuid;
			p.data = data;
			a.Pictures.add(p);
			a.changed = System.currentTimeMillis();
			ev(a.Id, sOf(u), p.OwnerType, "Picture");
			return p;
		}
		case "Assignment/RemovePicture": {
			User u = user(q);
			int id = num(q, "id");
			Asg a = pictureAsg(u, id);
			if (!a.Pictures.removeIf(p -> p.PictureId == id && p.by.equals(u.UserGuid))) {
				throw new Fail(403, "Du kan kun slette dine egne billeder");
			}
			a.changed = System.currentTimeMillis();
			return map("IsSuccess", true, "Error", "");
		}
		case "Assignment/UpdateAssignmentStatus": {
			User u = user(q);
			setStatus(u, asg(u, q), q.get("newStatus"));
			return map("IsSuccess", true, "Error", "");
		}
		case "Assignment/GetThumbnail":
		case "Assignment/GetPicture": {
			User u = user(q);
			int id = num(q, "id");
			for (Pic p : pictureAsg(u, id).Pictures) {
				if (p.PictureId == id) {
					return path.endsWith("Picture") ? p.data : thumbnail(p.data);
				}
			}
			throw new Fail(404, "Ukendt billede");
		}
		case "Offer/Get": {
			User u = user(q);
			Asg a = asg(u, q);
			int s = u.supplierId > 0 ? u.supplierId : num(q, "supplierId");
			List<Offer> list = new ArrayList<Offer>();
			for (Offer o : offers) {
				if (o.a == a.Id && (o.SupplierId == s || s == 0)) {
					list.add(0, o);
				}
			}
			return list;
		}
		case "Offer/Create": {
			User u = user(q);
			Asg a = asg(u, q);
			String price = q.get("price") == null ? "" : q.get("price").replace(".", "").replace(',', '.').trim();
			if (!isFound(a, u.supplierId) || empty(q.get("description")) || !price.matches("\\d+(\\.\\d+)?")) {
				throw new Fail(400, "Tilbuddet kunne ikke oprettes");
			}
			Offer o = new Offer();
			o.Id = ++nextId;
			o.a = a.Id;
			o.SupplierId = u.supplierId;
			o.SupplierName = u.Name;
			o.Description = q.get("description");
			o.Price = Math.round(Double.parseDouble(price));
			o.CreateDate = format(System.currentTimeMillis());
			offers.add(o);
			ev(a.Id, u.supplierId, 2, "Offer");
			return map("Success", true, "Id", o.Id);
		}
		case "Offer/Action": {
			Offer o = offer(q);
			String accepted = q.get("isAccepted");
			if (o.IsAccepted != null || !("true".equals(accepted) || "false".equals(accepted))) {
				throw new Fail(409, "Tilbuddet er allerede besvaret");
			}
			o.IsAccepted = Boolean.valueOf(accepted);
			o.ActionNote = q.get("actionNote");
			ev(o.a, o.SupplierId, 1, "Offer");
			return map("Success", true);
		}
		case "Offer/Read": {
			Offer o = offer(q);
			if (o.OfferReadDate == null) {
				o.OfferReadDate = format(System.currentTimeMillis());
			}
			return map("Success", true);
		}
		case "Offer/GetAttachment": {
			int id = num(q, "binaryId");
			for (Att t : attachments) {
				if (t.id == id) {
					x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + t.name + "\"");
					return t.text.getBytes(StandardCharsets.UTF_8);
				}
			}
			throw new Fail(404, "Ukendt vedhæftning");
		}
		case "Synchronization/CommitNewAssignment": {
			User u = user(q);
			if (empty(q.get("title"))) {
				throw new Fail(400, "Opgaven mangler en titel");
			}
			Asg a = new Asg();
			a.Id = ++nextId;
			a.DisplayId = String.valueOf(24000 + a.Id);
			a.IsExternal = u.UserType.equals("2") || "true".equals(q.get("pending"));
			a.Name = q.get("title");
			a.Description = or(q.get("description"));
			a.Reminder = or(q.get("reminder"));
			a.CreateDate = format(System.currentTimeMillis());
			a.owner = u.UserGuid;
			a.Customer = new Cust();
			a.Customer.Name = or(q.get("name"));
			a.Customer.Email = or(q.get("email"));
			a.Customer.Telephone = or(q.get("telephone"));
			a.Customer.Address = or(q.get("address"));
			a.Customer.Zipcode = or(q.get("zipcode"));
			a.Customer.City = "";
			List<Cust> known = new ArrayList<Cust>(users);
			for (Asg b : assignments) {
				known.add(b.Customer);
			}
			for (Cust c : known) {
				if (a.Customer.Zipcode.equals(c.Zipcode)) {
					a.Customer.City = c.City;
				}
			}
			a.changed = System.currentTimeMillis();
			assignments.add(a);
			return map("IsSuccess", true, "Error", "", "ExternalId", a.Id, "DisplayId", a.DisplayId);
		}
		case "Synchronization/CommitChange": {
			User u = user(q);
			Asg a = asg(u, q);
			// The app stores each value URL-encoded and encodes it once more for the call.
			String v = URLDecoder.decode(or(q.get("newValue")), "UTF-8");
			String field = String.valueOf(q.get("field"));
			if (!"Updated".equals(q.get("type"))) {
				throw new Fail(400, "Ukendt ændring");
			}
			if (field.equals("Title")) {
				a.Name = v;
			} else if (field.equals("Description")) {
				a.Description = v;
			} else if (field.equals("Note")) {
				a.UserNote = v;
			} else if (field.equals("Reminder")) {
				a.Reminder = v;
			} else if (field.equals("Status")) {
				setStatus(u, a, v);
			} else {
				throw new Fail(400, "Ukendt felt");
			}
			a.changed = System.currentTimeMillis();
			return map("IsSuccess", true, "Error", "");
		}
		case "Synchronization/GetAssignmentsDelta": {
			User u = user(q);
			long since = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(q.get("lastChangeDate")).getTime();
			List<Asg> list = new ArrayList<Asg>();
			for (Asg a : assignments) {
				if (visible(u, a) && a.changed > since) {
					list.add(a);
				}
			}
			return list;
		}
		case "Synchronization/GetAssignmentPictureDelta": {
			Asg a = asg(user(q), q);
			Set<String> known = new HashSet<String>(Arrays.asList(or(q.get("pictureIdList")).split(",")));
			List<Pic> list = new ArrayList<Pic>();
			for (Pic p : a.Pictures) {
				if (!known.contains(String.valueOf(p.PictureId))) {
					list.add(p);
				}
			}
			return list;
		}
		case "Reporting/ReportNoAnswerFromCustomer":
		case "Reporting/ReportUserPushedRing": {
			User u = user(q);
			reports.add(path + " " + u.UserGuid + " " + asg(u, q).Id + " " + format(System.currentTimeMillis()));
			return map("Error", "");
		}
		case "push/GetPUSHChanges": {
			User u = user(q);
			List<Object> changes = new ArrayList<Object>();
			for (Asg a : assignments) {
				if (visible(u, a)) {
					for (Found f : found(u, a)) {
						List<Object> counts = new ArrayList<Object>();
						int total = 0;
						for (String t : PUSH_TYPES) {
							int n = 0;
							long seen = Math.max(cleared.getOrDefault(key(u, a.Id, f.id, t), 0L), cleared.getOrDefault(key(u, a.Id, -1, t), 0L));
							for (Ev e : events) {
								if (e.a == a.Id && e.type.equals(t) && e.seq > seen && !String.valueOf(e.by).equals(u.UserType)
										&& (e.s == f.id || e.s == 0 && u.supplierId > 0)) {
									n++;
								}
							}
							if (n > 0) {
								counts.add(map("Type", t, "Count", n));
								total += n;
							}
						}
						if (total > 0) {
							changes.add(map("AssignmentId", a.Id, "SupplierId", f.id, "NumberOfChanges", total, "PushChanges", counts));
						}
					}
				}
			}
			return map("Changes", changes);
		}
		case "push/UpdatePUSHChanges": {
			User u = user(q);
			Asg a = asg(u, q);
			if (!PUSH_TYPES.contains(q.get("type"))) {
				throw new Fail(400, "Ukendt type");
			}
			cleared.put(key(u, a.Id, num(q, "supplierId"), q.get("type")), seq);
			return map("IsSuccess", true, "Error", "");
		}
		default:
			throw new Fail(404, "Ukendt kald: " + path);
		}
	}

	/** The craftsmen whose part of an assignment the user sees: all found ones for the customer, itself for a craftsman. */
	private List<Found> found(User u, Asg a) {
		if (u.supplierId == 0) {
			return a.found;
		}
		Found self = new Found();
		self.id = u.supplierId;
		return Arrays.asList(self);
	}

	private boolean visible(User u, Asg a) {
		return u.UserGuid.equals(a.owner) || isFound(a, u.supplierId);
	}

	private static boolean isFound(Asg a, int supplierId) {
		for (Found f : a.found) {
			if (f.id == supplierId) {
				return true;
			}
		}
		return false;
	}

	private void setStatus(User u, Asg a, String status) {
		if (!STATUSES.contains(status)) {
			throw new Fail(400, "Ukendt status");
		}
		a.Status = status;
		a.changed = System.currentTimeMillis();
		ev(a.Id, sOf(u), Integer.parseInt(u.UserType), "Status");
	}

	/** One thread: the customer's messages with one craftsman on one assignment, newest first. */
	private List<Msg> thread(int a, int s) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.a == a && m.s == s) {
				list.add(0, m);
			}
		}
		return list;
	}

	private List<Rate> ratingsOf(int s) {
		List<Rate> list = new ArrayList<Rate>();
		for (Rate r : ratings) {
			if (r.s == s) {
				list.add(r);
			}
		}
		return list;
	}

	private float average(int s) {
		List<Rate> list = ratingsOf(s);
		float sum = 0;
		for (Rate r : list) {
			sum += r.Rating;
		}
		return list.isEmpty() ? 0 : Math.round(sum * 10 / list.size()) / 10f;
	}

	private void ev(int a, int s, int by, String type) {
		Ev e = new Ev();
		e.a = a;
		e.s = s;
		e.by = by;
		e.type = type;
		e.seq = ++seq;
		events.add(e);
	}

	private static String key(User u, int a, int s, String type) {
		return u.UserGuid + "|" + a + "|" + s + "|" + type;
	}

	private static int sOf(User u) {
		return u == null ? 0 : u.supplierId;
	}

	private User user(Map<String, String> q) {
		User u = byGuid(q.get("userGuid"));
		if (u == null) {
			throw new Fail(404, "Ukendt bruger");
		}
		return u;
	}

	private User byGuid(String guid) {
		for (User u : users) {
			if (u.UserGuid.equals(guid)) {
				return u;
			}
		}
		return null;
	}

	private User byName(String name) {
		for (User u : users) {
			if (u.username != null && u.username.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private User supplier(int id) {
		for (User u : users) {
			if (id > 0 && u.supplierId == id) {
				return u;
			}
		}
		throw new Fail(404, "Ukendt håndværker");
	}

	private Asg asg(User u, Map<String, String> q) {
		int id = num(q, "assignmentId");
		for (Asg a : assignments) {
			if (a.Id == id && visible(u, a)) {
				return a;
			}
		}
		throw new Fail(404, "Ukendt opgave");
	}

	private Asg pictureAsg(User u, int id) {
		for (Asg a : assignments) {
			for (Pic p : a.Pictures) {
				if (p.PictureId == id && visible(u, a)) {
					return a;
				}
			}
		}
		throw new Fail(404, "Ukendt billede");
	}

	private Offer offer(Map<String, String> q) {
		int id = num(q, "offerId");
		for (Offer o : offers) {
			if (o.Id == id) {
				return o;
			}
		}
		throw new Fail(404, "Ukendt tilbud");
	}

	private static int num(Map<String, String> q, String name) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (RuntimeException e) {
			throw new Fail(400, "Ugyldig " + name);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String or(String s) {
		return s == null ? "" : s;
	}

	private static String format(long time) {
		return new SimpleDateFormat(DATE).format(new Date(time));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	/** The bytes of one part of a multipart/form-data body. */
	private static byte[] part(byte[] body, String contentType, String name) {
		String boundary = "--" + String.valueOf(contentType).replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int i = s.indexOf("name=\"" + name + "\"");
		int start = i < 0 ? -1 : s.indexOf("\r\n\r\n", i);
		int end = start < 0 ? -1 : s.indexOf("\r\n" + boundary, start + 4);
		return end < 0 ? null : s.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] png(BufferedImage im) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	/** The picture scaled down to 100 pixels wide, or its own bytes when it can't be read. */
	private static byte[] thumbnail(byte[] data) throws IOException {
		BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
		if (im == null || im.getWidth() <= 100) {
			return data;
		}
		int w = 100, h = Math.max(1, im.getHeight() * w / im.getWidth());
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				t.setRGB(x, y, im.getRGB(x * im.getWidth() / w, y * im.getHeight() / h));
			}
		}
		return png(t);
	}
}
