/*
 * Stand-in for the remote data bank server, which cannot be had here. It serves the ICD
 * transfer endpoints of both Itp versions and the XML query endpoints of QRXS over HTTPS on
 * localhost, with the users of accounts.properties and a mailbox of pending responses for each
 * DBID and service, held in memory.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.MultipartStream;
import org.xml.sax.helpers.DefaultHandler;

public class DataBankServer {
	/** Password of the key store localhost.p12. */
	public static final String KEY_STORE_PASSWORD = "localhost";
	private static final String ICD = "ICD";
	private static final String XML = "XML";
	private static final String QRXS_BOUNDARY = "--DALVENOR987654321";

	private final HttpsServer server;
	private final long maxUploadBytes;
	/** Key "DBID.user id", value the plain password. */
	private final Properties accounts = new Properties();
	/** DBID and service ("DBID ICD") to the pending responses, by name. */
	private final Map<String, Map<String, byte[]>> mailboxes = new HashMap<>();
	/** Responses made by the last request: mailbox, name and content, pending from the next request on. */
	private final List<Object[]> staged = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int responseCount;

	private interface Servlet {
		byte[] serve(HttpExchange exchange, byte[] body) throws Exception;
	}

	public DataBankServer(int port, long maxUploadBytes) throws Exception {
		this.maxUploadBytes = maxUploadBytes;
		char[] password = KEY_STORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = DataBankServer.class.getResourceAsStream("/localhost.p12");
				InputStream users = DataBankServer.class.getResourceAsStream("/accounts.properties")) {
			keyStore.load(in, password);
			accounts.load(users);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Itp of 001_part, then Itp of 002_part, then QRXS
		route("/icd/servlet/IcdInputServlet", (ex, body) -> icdInput(ex, body, true));
		route("/icd/servlet/IcdOutputServlet", (ex, body) -> icdOutput(ex, body, "--DALVENOR987654321", true));
		route("/servlet/IcdInputServlet", (ex, body) -> icdInput(ex, body, false));
		route("/servlet/IcdOutputServlet", (ex, body) -> icdOutput(ex, body, "--------DALVENOR987654321", false));
		route("/qrxs/servlet/XMLInputServlet", this::xmlInput);
		route("/qrxs/servlet/XMLOutputServlet", (ex, body) -> xmlOutput(ex));
		route("/qrxs/servlet/XMLResponseVerificationServlet", this::xmlVerify);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: [port, 8443 by default] [maximum upload size in bytes, 1048576 by default]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		long maxUploadBytes = args.length > 1 ? Long.parseLong(args[1]) : 1048576;
		DataBankServer server = new DataBankServer(port, maxUploadBytes);
		System.out.println("Data bank stand-in listening on https://localhost:" + server.port());
	}

	private void route(String path, Servlet servlet) {
		server.createContext(path, exchange -> {
			try {
				byte[] body = serve(exchange, servlet);
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	private synchronized byte[] serve(HttpExchange exchange, Servlet servlet) throws Exception {
		byte[] body = exchange.getRequestBody().readAllBytes();
		for (Object[] response : staged) {
			mailbox((String) response[0]).put((String) response[1], (byte[]) response[2]);
		}
		staged.clear();
		return servlet.serve(exchange, body);
	}

	private Map<String, byte[]> mailbox(String key) {
		return mailboxes.computeIfAbsent(key, k -> new LinkedHashMap<>());
	}

	private void stage(String dbid, String service, String name, String content) {
		staged.add(new Object[] {dbid + " " + service, name, content.getBytes(StandardCharsets.UTF_8)});
	}

	/**
	 * Returns the account key of the user, or null when the user is not known or the password does
	 * not match. A null user id matches any user of the DBID.
	 */
	private String authenticate(String dbid, String userId, String password, boolean hashed) throws Exception {
		for (String key : accounts.stringPropertyNames()) {
			String stored = accounts.getProperty(key);
			if (hashed) {
				stored = Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-1").digest(stored.getBytes(StandardCharsets.UTF_8)));
			}
			if (key.startsWith(dbid + ".") && (userId == null || key.equals(dbid + "." + userId))
					&& stored.equals(password)) {
				return key;
			}
		}
		return null;
	}

	/** Authenticates an ICD request and returns its DBID; on failure sets Icd-status -2 and returns null. */
	private String icdDbid(HttpExchange exchange, boolean withUserId) throws Exception {
		Headers request = exchange.getRequestHeaders();
		String dbid = request.getFirst("Icd-dbid");
		if (authenticate(dbid, withUserId ? request.getFirst("Icd-userid") : null,
				request.getFirst("Icd-password"), false) == null) {
			exchange.getResponseHeaders().set("Icd-status", "-2");
			return null;
		}
		return dbid;
	}

	private byte[] icdInput(HttpExchange exchange, byte[] body, boolean withUserId) throws Exception {
		String dbid = icdDbid(exchange, withUserId);
		if (dbid == null) {
			return new byte[0];
		}
		int received = 0;
		for (Object[] part : parts(exchange, body)) {
			if ("FILE".equals(part[0])) {
				String text = new String((byte[]) part[2], StandardCharsets.ISO_8859_1);
				int lines = text.split("\n", -1).length - (text.endsWith("\n") || text.isEmpty() ? 1 : 0);
				stage(dbid, ICD, "icd" + (++responseCount) + ".rsp", "Response to " + part[1] + ": "
					+ ((byte[]) part[2]).length + " bytes, " + lines + " lines\r\n");
				received++;
			}
		}
		exchange.getResponseHeaders().set("Icd-status", "0");
		exchange.getResponseHeaders().set("Icd-files", String.valueOf(received));
		return new byte[0];
	}

	private byte[] icdOutput(HttpExchange exchange, byte[] body, String boundary, boolean withUserId)
			throws Exception {
		String dbid = icdDbid(exchange, withUserId);
		if (dbid == null) {
			return new byte[0];
		}
		Map<String, byte[]> pending = mailbox(dbid + " " + ICD);
		Headers reply = exchange.getResponseHeaders();
		reply.set("Icd-status", "0");
		if (exchange.getRequestHeaders().containsKey("Icd-status")) {
			pending.keySet().removeAll(formValues(body, "FILE"));
			return new byte[0];
		}
		reply.set("Icd-files", String.valueOf(pending.size()));
		return multipart(pending, boundary);
	}

	/** Authenticates a QRXS request; on failure sets status -2 and returns null. */
	private String xmlUser(HttpExchange exchange) throws Exception {
		Headers request = exchange.getRequestHeaders();
		String user = authenticate(request.getFirst("dbid"), request.getFirst("userid"),
			request.getFirst("password"), true);
		if (user == null) {
			exchange.getResponseHeaders().set("status", "-2");
			exchange.getResponseHeaders().set("statusMessage", "Authentication failed");
		}
		return user;
	}

	private byte[] xmlInput(HttpExchange exchange, byte[] body) throws Exception {
		Headers request = exchange.getRequestHeaders();
		Headers reply = exchange.getResponseHeaders();
		String selection = request.getFirst("selection");
		if (selection != null) {
			reply.set("password_error", "");
		}
		String user = xmlUser(exchange);
		if (user == null) {
			return new byte[0];
		}
		String dbid = user.substring(0, user.indexOf('.'));
		if ("changepassword".equals(selection)) {
			accounts.setProperty(user, request.getFirst("selection_password"));
			reply.set("status", "0");
			return new byte[0];
		}
		if ("resetpassword".equals(selection)) {
			String target = dbid + "." + request.getFirst("selection_user");
			if (!accounts.containsKey(target)) {
				reply.set("status", "-56");
				reply.set("password_error", "User " + request.getFirst("selection_user") + " not found");
				return new byte[0];
			}
			String newPassword = new BigInteger(60, random).toString(36);
			accounts.setProperty(target, newPassword);
			reply.set("status", "0");
			reply.set("new_password", newPassword);
			return new byte[0];
		}
		if (body.length > maxUploadBytes) {
			reply.set("status", "-8");
			reply.set("maxsize", String.valueOf(maxUploadBytes));
			return new byte[0];
		}
		List<Object[]> parts = parts(exchange, body);
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		parser.setErrorHandler(new DefaultHandler());
		int rejected = 0;
		for (Object[] part : parts) {
			String name = (String) part[1];
			try {
				String root = parser.parse(new ByteArrayInputStream((byte[]) part[2])).getDocumentElement().getTagName();
				stage(dbid, XML, "response" + (++responseCount) + ".xml",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response query=\""
					+ name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
					+ "\" root=\"" + root + "\"/>\n");
			} catch (Exception e) {
				rejected++;
				reply.add("errorfile", "03:" + name);
				reply.add("errorfileMessage", name + "|" + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8"));
			}
		}
		if (rejected > 0 && rejected == parts.size()) {
			reply.set("status", "-9");
			return new byte[0];
		}
		reply.set("files", String.valueOf(parts.size()));
		return xmlOutputBody(exchange, dbid);
	}

	private byte[] xmlOutput(HttpExchange exchange) throws Exception {
		String user = xmlUser(exchange);
		return user == null ? new byte[0] : xmlOutputBody(exchange, user.substring(0, user.indexOf('.')));
	}

	private byte[] xmlOutputBody(HttpExchange exchange, String dbid) throws IOException {
		Map<String, byte[]> pending = mailbox(dbid + " " + XML);
		exchange.getResponseHeaders().set("status", "0");
		exchange.getResponseHeaders().set("outputfiles", String.valueOf(pending.size()));
		return multipart(pending, QRXS_BOUNDARY);
	}

	private byte[] xmlVerify(HttpExchange exchange, byte[] body) throws Exception {
		String user = xmlUser(exchange);
		if (user == null) {
			return new byte[0];
		}
		Map<String, byte[]> pending = mailbox(user.substring(0, user.indexOf('.')) + " " + XML);
		List<String> names = formValues(body, "file");
		for (String name : names) {
			if (!pending.containsKey(name)) {
				exchange.getResponseHeaders().set("status", "-12");
				exchange.getResponseHeaders().set("statusMessage", "Response " + name + " is not pending");
				return new byte[0];
			}
		}
		pending.keySet().removeAll(names);
		exchange.getResponseHeaders().set("status", "0");
		return new byte[0];
	}

	/** Parts of a multipart request: field name, file name and content of each. */
	private static List<Object[]> parts(HttpExchange exchange, byte[] body) throws IOException {
		List<Object[]> parts = new ArrayList<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body),
			type.substring(at + "boundary=".length()).getBytes(StandardCharsets.ISO_8859_1));
		boolean more = stream.skipPreamble();
		while (more) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			stream.readBodyData(content);
			parts.add(new Object[] {quoted(headers, " name="), quoted(headers, " filename="), content.toByteArray()});
			more = stream.readBoundary();
		}
		return parts;
	}

	private static String quoted(String headers, String key) {
		int start = headers.indexOf(key + "\"");
		if (start < 0) {
			return null;
		}
		start += key.length() + 1;
		return headers.substring(start, headers.indexOf('"', start));
	}

	/** Values of a field of a form-encoded request body. */
	private static List<String> formValues(byte[] body, String field) {
		List<String> values = new ArrayList<>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1).equals(field)) {
				values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return values;
	}

	private static byte[] multipart(Map<String, byte[]> files, String boundary) throws IOException {
		if (files.isEmpty()) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: attachment; filename=\"" + file.getKey()
				+ "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(file.getValue());
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}
}
