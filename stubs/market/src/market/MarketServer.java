/*
 * Market server stand-in (stubs/market). A small working replacement, on the JDK's HttpServer, for the
 * app market server that cannot be had. It answers every request the app makes (notes/protocol.md),
 * routed by path whatever the host, and computes each answer from the request and from data.txt beside
 * this file; users, comments, favourites, shares and downloads are kept in memory while it runs.
 *
 * Contract between the app (CResult, UHttp.getParams) and this server:
 * - Every answer is UTF-8 XML whose first element is <resultinfo> with attributes by position:
 *   code (1 = success, CResult's success code; 0 = failure), message, gotologin (1 = the user must log
 *   in), showmsg (1 = show the message to the user).
 * - Paged lists also carry <page> with attributes by position: p, pagesize, total, hasnext (1 / 0).
 *   Requests send p (first page 1), pagesize (20 when missing) and total.
 * - UHttp.getParams(query) appends &auth=<BllData.GetUserLxt()>&channel=<BaseAppParam.getChannelKey()>
 *   &softid=<BaseAppParam.getSoftId()>&imei=<BaseAppParam.getIMEI()> (values URL-encoded, null ->
 *   empty). The server knows the user by auth: the token that login.aspx and register.aspx answer in
 *   <auth> (32 characters, so BllData counts it as logged in). GET parameters come from the query,
 *   POST parameters from the application/x-www-form-urlencoded UTF-8 body.
 * - File URLs in the answers: /pic/<w>x<h>/<name>.png is a plain one-colour placeholder PNG;
 *   /down/<kind>_<id> (soft, file, topic, ring, paper, update) is a file with Content-Length,
 *   Content-Disposition, Range (206) and, for APKs, the apppkg / appicon / appversion headers.
 *   DownloadTask appends _<userid>, which records the download for downlist.
 * - /waplogin/<site>/authorize.aspx asks for the site's name and password and leads to
 *   /waplogin/client.aspx?account=..&pwd=.. which ShareAccountAct hands to login.aspx.
 * - Orders: applist sort 1 most downloaded, 2 newest, 3 best rated (freetype -1 all, else only that
 *   freetype, 3 = paid); toplist type 3 newest, 4 most downloaded; ztapplist order 1 most read, 2 newest;
 *   diy sort 0 newest, 2 most downloaded (ztid = the topics of that topic's class); paper sort and
 *   ringlist order 2 newest, else most downloaded.
 * - cpic/update.aspx offers its update only to a client whose vsname is older than the update.
 * - Any other path answers 404.
 *
 * Start from the project folder (prints the port; the default is 8080):
 *   java stubs/market/src/market/MarketServer.java [PORT]
 * The app reaches it with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT; tests call
 * MarketServer.start(0) and read the free port from getAddress().
 * https (login, web login, update check): the same handler behind TLS, reached through a CONNECT proxy
 * on tlsProxyPort(server) with https.proxyHost / https.proxyPort; its certificate, for the hosts the app
 * names over https, is made once by the JDK's keytool, and clients trust tls().
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MarketServer implements HttpHandler {

	/** One line of data.txt: the fields after its kind, and a count (downloads, reads, searches) that grows. */
	static class Rec {
		final String[] f;
		int count;
		Rec(String[] f) { this.f = f; }
		String s(int i) { return i < f.length ? f[i] : ""; }
		int n(int i) { return num(s(i)); }
	}

	static class User {
		int id;
		String account, pwd, nick, regtype, sign = "", last = "";
		final List<int[]> favs = new ArrayList<int[]>(), shares = new ArrayList<int[]>(); // {type, classid, contentid}
		final Map<String, String> names = new HashMap<String, String>(); // "fav|share type/id" -> title
		final List<Integer> downs = new ArrayList<Integer>();
	}

	/** One answer being built: its resultinfo and the XML after it. */
	static class Reply {
		final StringBuilder b = new StringBuilder();
		final String base;
		int code = 1, login, show;
		String msg = "";
		Reply(String base) { this.base = base; }
		Reply fail(String m) { code = 0; msg = m; show = 1; return this; }
	}

	static final String[] BIG = { "", "软件", "游戏", "美化" };
	static final String[] SITES = { "sina", "新浪微博", "qweibo", "腾讯微博", "qq", "QQ", "renren", "人人网" };

	final Map<String, List<Rec>> data = new HashMap<String, List<Rec>>();
	final Map<String, User> accounts = new HashMap<String, User>(), tokens = new HashMap<String, User>();
	final List<String[]> rlys = new ArrayList<String[]>(); // {rid, topicid, userid, nick, star, content, time, vsname}
	final List<String> advice = new ArrayList<String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	MarketServer() throws IOException {
		InputStream in = MarketServer.class.getResourceAsStream("data.txt");
		if (in == null)
			in = new FileInputStream("stubs/market/src/market/data.txt");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8));
		for (String l; (l = r.readLine()) != null;) {
			if (l.trim().isEmpty() || l.startsWith("#"))
				continue;
			String[] p = l.split("\\|", -1);
			Rec rec = new Rec(Arrays.copyOfRange(p, 1, p.length));
			// column that holds the starting count, by kind
			int c = "app".equals(p[0]) ? 9 : "theme".equals(p[0]) ? 2 : "topic".equals(p[0]) || "ring".equals(p[0]) ? 4
					: "paper".equals(p[0]) ? 3 : "key".equals(p[0]) ? 1 : -1;
			if (c >= 0)
				rec.count = rec.n(c);
			all(p[0]).add(rec);
		}
		r.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("market stand-in listening on 127.0.0.1:" + s.getAddress().getPort() + ", https proxy on "
				+ tlsProxyPort(s));
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 = a free port) with its https side; stop it with stop(0). */
	public static HttpServer start(int port) throws IOException {
		return start(port, new MarketServer());
	}

	/** Starts this handler as the stand-in does, for a market whose data a test changed. */
	public static HttpServer start(int port, HttpHandler market) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", market);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		addTls(s, market);
		return s;
	}

	static final Map<HttpServer, Integer> TLS_PROXY = Collections.synchronizedMap(new HashMap<HttpServer, Integer>());
	static SSLContext sTls;

	/** The port of the CONNECT proxy in front of the server's https side, or null. */
	public static Integer tlsProxyPort(HttpServer s) {
		return TLS_PROXY.get(s);
	}

	/** Serves handler over TLS too, behind a CONNECT proxy that tlsProxyPort(s) then names. */
	static void addTls(HttpServer s, HttpHandler handler) throws IOException {
		final HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tls()));
		tls.createContext("/", handler);
		tls.setExecutor(Executors.newCachedThreadPool());
		tls.start();
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket c = proxy.accept();
					daemon(() -> tunnel(c, tls.getAddress().getPort()));
				}
			} catch (IOException e) {
			}
		});
		TLS_PROXY.put(s, proxy.getLocalPort());
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Reads the CONNECT request up to its blank line, answers 200, then copies bytes both ways. */
	static void tunnel(Socket c, int port) {
		try (Socket up = new Socket("127.0.0.1", port); Socket down = c) {
			InputStream in = down.getInputStream();
			for (int n = 0, b; n < 4 && (b = in.read()) != -1;)
				n = b == "\r\n\r\n".charAt(n) ? n + 1 : b == '\r' ? 1 : 0;
			down.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			daemon(() -> {
				try {
					up.getInputStream().transferTo(down.getOutputStream());
					down.shutdownOutput();
				} catch (IOException e) {
				}
			});
			in.transferTo(up.getOutputStream());
		} catch (IOException e) {
		}
	}

	/** The TLS context of the https side, holding its key; as a client's context it trusts that side alone. */
	public static synchronized SSLContext tls() throws IOException {
		if (sTls == null) {
			try {
				File ks = File.createTempFile("market", ".p12");
				ks.delete();
				ks.deleteOnExit();
				char[] pw = "market".toCharArray();
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
						"-alias", "market", "-dname", "CN=app.example", "-validity", "3650",
						"-ext", "SAN=dns:app.example,dns:www.app.example,dns:update-host.example",
						"-storetype", "PKCS12", "-storepass", "market", "-keystore", ks.getPath())
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
				KeyStore k = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(ks)) {
					k.load(in, pw);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				kmf.init(k, pw);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
				tmf.init(k);
				sTls = SSLContext.getInstance("TLS", "SunJSSE");
				sTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			} catch (Exception e) {
				throw new IOException("no TLS for the stand-in", e);
			}
		}
		return sTls;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			split(ex.getRequestURI().getRawQuery(), q);
			if ("POST".equals(ex.getRequestMethod()))
				split(new String(ex.getRequestBody().readAllBytes(), UTF_8), q);
			String host = ex.getRequestHeaders().getFirst("Host");
			Reply r = new Reply((ex instanceof HttpsExchange ? "https://" : "http://") + (host == null ? "app.example" : host));
			if (path.startsWith("/pic/")) {
				picture(ex, path.substring(5));
			} else if (path.startsWith("/down/")) {
				download(ex, path.substring(6), r.base);
			} else if (path.startsWith("/waplogin/")) {
				waplogin(ex, path.substring(10), q, r.base);
			} else {
				boolean known;
				synchronized (this) {
					known = answer(path, q, r);
				}
				if (!known) {
					send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
					return;
				}
				String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><resultinfo code=\"" + r.code + "\" message=\""
						+ esc(r.msg) + "\" gotologin=\"" + r.login + "\" showmsg=\"" + r.show + "\"/>" + r.b + "</root>";
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	boolean answer(String path, Map<String, String> q, Reply r) {
		User me = tokens.get(str(q, "auth"));
		int type = num(q.get("type"));
		switch (path) {
		case "/client/toplist.aspx":
			toplist(q, r, type);
			break;
		case "/client/classlist.aspx":
			for (Rec c : all("class"))
				if (c.n(1) == num(q.get("classid")))
					r.b.append("<appclass>").append(el("classid", c.s(0))).append(el("classname", c == null ? "" : c.s(2)))
							.append(el("nums", apps(c.n(0)).size())).append(el("icon", img(r, "class" + c.s(0), 48, 48))).append("</appclass>");
			break;
		case "/client/applist.aspx": {
			int cid = num(q.get("classid")), free = num(q.get("freetype")), sort = num(q.get("sort"));
			List<Rec> ls = apps(cid == 0 ? num(q.get("bigclassid")) : cid);
			if (free != -1)
				for (Iterator<Rec> i = ls.iterator(); i.hasNext();)
					if (i.next().n(11) != free)
						i.remove();
			page(q, r, sort(ls, sort == 2 ? 12 : sort == 3 ? 10 : -1), "soft", null);
			break;
		}
		case "/client/ZtApp/ztapplist.aspx":
			page(q, r, sort(all("theme"), num(q.get("order")) == 2 ? 3 : -1), "theme", null);
			break;
		case "/client/ZtApp/ztapp.aspx": {
			Rec t = get("theme", num(q.get("ztid")));
			if (t == null)
				return r.fail("专题不存在") != null;
			t.count++;
			List<Rec> ls = new ArrayList<Rec>();
			for (String id : t.s(5).split(","))
				ls.add(get("app", num(id)));
			page(q, r, ls, "soft", null);
			break;
		}
		case "/client/apprelate.aspx": {
			Rec a = get("app", num(q.get("appid")));
			if (a == null)
				return r.fail("软件不存在") != null;
			List<Rec> ls = apps(a.n(1)), more = apps(big(a.n(1)));
			more.removeAll(ls);
			ls.addAll(sort(more, -1));
			ls.remove(a);
			page(q, r, ls, "soft", null);
			break;
		}
		case "/client/search.aspx": {
			String key = str(q, "key").trim().toLowerCase(Locale.ROOT);
			if (key.isEmpty())
				return r.fail("请输入关键字") != null;
			Rec k = null;
			for (Rec x : all("key"))
				if (x.s(0).equalsIgnoreCase(key))
					k = x;
			if (k == null)
				all("key").add(k = new Rec(new String[] { key }));
			k.count++;
			List<Rec> ls = new ArrayList<Rec>();
			if (type == 3) {
				for (Rec p : all("paper"))
					if ((p.s(2) + " " + get("paperclass", p.n(1)).s(1)).toLowerCase(Locale.ROOT).contains(key))
						ls.add(p);
			} else {
				for (Rec a : apps(0))
					if ((a.s(2) + " " + a.s(3) + " " + a.s(4)).toLowerCase(Locale.ROOT).contains(key))
						ls.add(a);
			}
			page(q, r, sort(ls, -1), type == 3 ? "paper" : "soft", null);
			break;
		}
		case "/client/appdetail.aspx":
			return detail(num(q.get("appid")), r);
		case "/client/diydetail.aspx":
			return topicDetail(num(q.get("ztid")), r);
		case "/client/diy.aspx": {
			Rec t = get("topic", num(q.get("ztid")));
			List<Rec> ls = new ArrayList<Rec>();
			for (Rec x : all("topic"))
				if (t == null || x != t && x.n(1) == t.n(1))
					ls.add(x);
			page(q, r, sort(ls, t == null && num(q.get("sort")) == 0 ? 5 : -1), "diy", null);
			break;
		}
		case "/client/rlylist.aspx": {
			List<Rec> ls = new ArrayList<Rec>();
			for (int i = rlys.size() - 1; i >= 0; i--)
				if (num(rlys.get(i)[1]) == num(q.get("topicid")))
					ls.add(new Rec(rlys.get(i)));
			page(q, r, ls, "rly", null);
			break;
		}
		case "/client/rly.aspx": {
			if (need(me, r))
				break;
			int topic = num(q.get("topicid")), info = num(q.get("infoid"));
			Rec a = num(q.get("topictype")) == 2 ? get("topic", info) : get("app", info);
			if (topic == 0 && a != null)
				topic = (num(q.get("topictype")) == 2 ? 20000 : 10000) + info;
			if (topic == 0 || str(q, "content").trim().isEmpty())
				return r.fail(topic == 0 ? "内容不存在" : "评论内容不能为空") != null;
			rlys.add(new String[] { "" + (rlys.size() + 1), "" + topic, "" + me.id, me.nick, "" + num(q.get("score")),
					str(q, "content"), now(), a != null && num(q.get("topictype")) != 2 ? a.s(5) : "" });
			r.msg = "评论成功";
			break;
		}
		case "/client/paperclass.aspx":
		case "/client/Ring/class.aspx": {
			String kind = path.contains("Ring") ? "ring" : "paper";
			for (Rec c : all(kind + "class")) {
				int n = 0;
				for (Rec x : all(kind))
					if (x.n(1) == c.n(0))
						n++;
				r.b.append("<" + kind + "class>").append(el("classid", c.s(0))).append(el("classname", c.s(1)))
						.append(el("nums", n)).append(el("picurl", img(r, kind + "class" + c.s(0), 48, 48))).append("</" + kind + "class>");
			}
			break;
		}
		case "/client/paper.aspx":
		case "/client/Ring/ringlist.aspx": {
			boolean ring = path.contains("Ring");
			List<Rec> ls = new ArrayList<Rec>();
			for (Rec x : all(ring ? "ring" : "paper"))
				if (num(q.get("classid")) == 0 || x.n(1) == num(q.get("classid")))
					ls.add(x);
			// paper: sort 1 most downloaded, 2 newest; ring: order 3 most downloaded, 2 newest
			page(q, r, sort(ls, num(q.get(ring ? "order" : "sort")) == 2 ? (ring ? 5 : 4) : -1), ring ? "ring" : "paper", null);
			break;
		}
		case "/client/addfav.aspx":
		case "/client/addshare.aspx": {
			if (need(me, r))
				break;
			boolean fav = path.contains("fav");
			int id = num(q.get("contentid"));
			if (content(type, id) == null)
				return r.fail("内容不存在") != null;
			List<int[]> ls = fav ? me.favs : me.shares;
			removeMark(ls, type, id);
			ls.add(0, new int[] { type, num(q.get("classid")), id });
			me.names.put((fav ? "fav" : "share") + type + "/" + id, str(q, fav ? "favname" : "sharename"));
			r.msg = fav ? "收藏成功" : "分享成功";
			r.show = 1;
			break;
		}
		case "/client/favlist.aspx":
		case "/client/sharelist.aspx": {
			if (need(me, r))
				break;
			String tag = path.contains("fav") ? "fav" : "share";
			List<Rec> ls = new ArrayList<Rec>();
			for (int[] m : tag.equals("fav") ? me.favs : me.shares)
				if (m[0] == type && content(type, m[2]) != null)
					ls.add(new Rec(new String[] { "" + m[2], me.names.get(tag + type + "/" + m[2]) }));
			page(q, r, ls, tag, "" + type);
			break;
		}
		case "/client/downlist.aspx": {
			if (need(me, r))
				break;
			List<Rec> ls = new ArrayList<Rec>();
			for (int id : me.downs)
				ls.add(get("app", id));
			page(q, r, ls, "soft", null);
			break;
		}
		case "/client/appcheck.aspx": {
			List<Rec> ls = new ArrayList<Rec>();
			for (String pv : str(q, "apps").split("\\|")) {
				String[] x = pv.split(",", 2);
				for (Rec a : all("app"))
					if (x.length == 2 && a.s(4).equals(x[0]) && newer(a.s(5), x[1]))
						ls.add(a);
			}
			page(q, r, ls, "soft", null);
			break;
		}
		case "/client/searchkey.aspx": {
			List<Rec> ls = sort(all("key"), -1);
			for (int i = 0; i < ls.size() && i < num(q.get("shownums")); i++)
				r.b.append("<keys>").append(el("searchkey", ls.get(i).s(0))).append(el("nums", ls.get(i).count)).append("</keys>");
			break;
		}
		case "/client/plug.aspx":
			soft(r, get("app", all("voice").get(0).n(0)), false);
			break;
		case "/client/login.aspx":
		case "/client/register.aspx": {
			String acc = str(q, "account").trim(), pwd = str(q, "pwd");
			User u = accounts.get(acc);
			if (path.contains("register")) {
				if (acc.isEmpty() || pwd.isEmpty() || u != null)
					return r.fail(u != null ? "账号已存在" : "账号和密码不能为空") != null;
				u = newUser(acc, md5(pwd), acc, "0");
				r.msg = "注册成功";
			} else if (u == null || !u.pwd.equalsIgnoreCase(pwd)) {
				return r.fail("账号或密码错误") != null;
			}
			String auth = md5(UUID.randomUUID().toString());
			tokens.put(auth, u);
			u.last = now();
			r.b.append(el("userid", u.id)).append(el("usernick", u.nick)).append(el("auth", auth))
					.append(el("headimgs", img(r, "user" + u.id, 64, 64))).append(el("email", u.account))
					.append(el("lastlogintime", u.last)).append(el("regtype", u.regtype)).append(el("remark", u.sign));
			break;
		}
		case "/client/setpassword.aspx":
			if (need(me, r))
				break;
			if (!me.pwd.equalsIgnoreCase(md5(str(q, "pwd"))) || str(q, "newpwd").isEmpty())
				return r.fail(str(q, "newpwd").isEmpty() ? "新密码不能为空" : "原密码错误") != null;
			me.pwd = md5(str(q, "newpwd"));
			r.msg = "密码已修改";
			r.show = 1;
			break;
		case "/client/setinfo.aspx":
			if (need(me, r))
				break;
			if (num(q.get("option")) != 2)
				return r.fail("不支持的修改") != null;
			me.sign = str(q, "remark");
			r.msg = "签名已修改";
			r.show = 1;
			break;
		case "/cpic/update.aspx": {
			Rec u = all("update").get(0);
			if (newer(u.s(0), str(q, "vsname")))
				r.b.append(el("newvs", u.s(0))).append(el("remark", u.s(2))).append(el("downurl", r.base + "/down/update_" + u.s(0)))
						.append(el("updatetype", u.s(1)));
			break;
		}
		case "/cpic/useradvise.aspx":
			if (str(q, "content").trim().isEmpty())
				return r.fail("反馈内容不能为空") != null;
			advice.add(str(q, "appid") + "|" + str(q, "content"));
			r.msg = "感谢您的反馈";
			break;
		default:
			return false;
		}
		return true;
	}

	void toplist(Map<String, String> q, Reply r, int type) {
		if (type == 1) {
			// home pictures: classid 1 software, 2 games, 3 prettify topics (as app records)
			int c = num(q.get("classid"));
			if (c == 3) {
				page(q, r, sort(all("topic"), 3), "topicapp", null);
			} else {
				page(q, r, sort(apps(c), 10), "pic", null);
			}
		} else if (type == 2) {
			for (int big = 1; big <= 2; big++) {
				r.b.append(big == 1 ? "<softs>" : "<games>");
				List<Rec> ls = sort(apps(big), 10);
				for (int i = 0; i < ls.size() && i < 6; i++)
					soft(r, ls.get(i), false);
				r.b.append(big == 1 ? "</softs>" : "</games>");
			}
		} else {
			// type 3 newest, type 4 most downloaded
			page(q, r, sort(apps(0), type == 3 ? 12 : -1), "soft", null);
		}
	}

	boolean detail(int id, Reply r) {
		Rec a = get("app", id);
		if (a == null)
			return r.fail("软件不存在") != null;
		// history first: BllDetail keeps cname / ename / vsname met inside <his> for that entry alone
		for (String v : a.s(6).split(","))
			if (!v.isEmpty())
				r.b.append("<his>").append(el("cname", a.s(2))).append(el("ename", a.s(3))).append(el("vsname", v)).append("</his>");
		soft(r, a, false);
		int big = big(a.n(1));
		Rec c = get("class", a.n(1));
		r.b.append(el("bigclassid", big)).append(el("bigclassname", BIG[big])).append(el("classid", a.s(1)))
				.append(el("classname", c == null ? "" : c.s(2))).append(el("topicid", 10000 + id)).append(el("softinfo", "版本：" + a.s(5)
						+ "\n大小：" + size(apk(a).length) + "\n语言：" + a.s(7) + "\n更新：" + a.s(12))).append(el("updateinfo", a.s(14)));
		pics(r, "app" + id, big == 2);
		return true;
	}

	boolean topicDetail(int id, Reply r) {
		Rec t = get("topic", id);
		if (t == null)
			return r.fail("专题不存在") != null;
		int favs = 0, shares = 0;
		for (User u : accounts.values()) {
			favs += has(u.favs, 2, id) ? 1 : 0;
			shares += has(u.shares, 2, id) ? 1 : 0;
		}
		StringBuilder html = new StringBuilder("<h3>" + esc(t.s(2)) + "</h3><p>" + esc(t.s(6)) + "</p><img src=\""
				+ img(r, "topic" + id, 320, 160) + "\"/><ul>");
		for (Rec f : all("file"))
			if (f.n(1) == id)
				html.append("<li>").append(esc(f.s(2))).append(" ").append(esc(f.s(4))).append("</li>");
		r.b.append(el("ztid", id)).append(el("ztname", t.s(2))).append(el("imgurl", img(r, "topic" + id, 320, 160)))
				.append(el("classid", t.s(1))).append(el("star", t.s(3))).append(el("downcount", t.count))
				.append(el("info", t.s(6))).append(el("content", html + "</ul>")).append(el("downurl", r.base + "/down/topic_" + id))
				.append(el("writetime", t.s(5))).append(el("topicid", 20000 + id)).append(el("favcount", favs))
				.append(el("sharecount", shares));
		pics(r, "topic" + id, false);
		for (Rec f : all("file"))
			if (f.n(1) == id)
				r.b.append("<file>").append(el("fileid", f.s(0))).append(el("filename", f.s(2)))
						.append(el("icon", img(r, "file" + f.s(0), 48, 48))).append(el("package", f.s(3))).append(el("vsname", f.s(4)))
						.append(el("filesize", size(apk(f).length))).append(el("downurl", r.base + "/down/file_" + f.s(0))).append("</file>");
		return true;
	}

	void pics(Reply r, String name, boolean landscape) {
		for (int i = 1; i <= 3; i++)
			r.b.append("<pic>").append(el("prevurl", img(r, name + "shot" + i, landscape ? 200 : 120, landscape ? 120 : 200)))
					.append(el("acturl", img(r, name + "shot" + i, landscape ? 533 : 320, landscape ? 320 : 533)))
					.append(el("ishor", landscape ? 1 : 0)).append("</pic>");
	}

	/** Writes the page of ls asked by p / pagesize, each item as kind says. */
	void page(Map<String, String> q, Reply r, List<Rec> ls, String kind, String favType) {
		int p = Math.max(1, num(q.get("p"))), size = num(q.get("pagesize"));
		if (size <= 0)
			size = 20;
		r.b.append("<page p=\"" + p + "\" pagesize=\"" + size + "\" total=\"" + ls.size() + "\" hasnext=\"" + (p * size < ls.size() ? 1 : 0) + "\"/>");
		for (int i = (p - 1) * size; i < ls.size() && i < p * size; i++) {
			Rec x = ls.get(i);
			if (kind.equals("soft") || kind.equals("pic")) {
				soft(r, x, kind.equals("pic"));
			} else if (kind.equals("topicapp")) {
				r.b.append("<app>").append(el("appid", x.s(0))).append(el("cname", x.s(2))).append(el("star", x.s(3)))
						.append(el("downcount", x.count)).append(el("icons", img(r, "topic" + x.s(0), 48, 48)))
						.append(el("picurl", img(r, "topic" + x.s(0), 320, 160))).append("</app>");
			} else if (kind.equals("theme")) {
				r.b.append("<ZtApp>").append(el("ztid", x.s(0))).append(el("ztname", x.s(1))).append(el("appcount", x.s(5).split(",").length))
						.append(el("readcount", x.count)).append(el("remark", x.s(4))).append(el("writetime", x.s(3)))
						.append(el("imgurls", img(r, "theme" + x.s(0), 320, 120))).append("</ZtApp>");
			} else if (kind.equals("diy")) {
				r.b.append("<diy>").append(el("ztid", x.s(0))).append(el("ztname", x.s(2))).append(el("imgurl", img(r, "topic" + x.s(0), 160, 160)))
						.append(el("downcount", x.count)).append("</diy>");
			} else if (kind.equals("rly")) {
				r.b.append("<rly>").append(el("rid", x.s(0))).append(el("userid", x.s(2))).append(el("nick", x.s(3))).append(el("star", x.s(4)))
						.append(el("content", x.s(5))).append(el("writetime", x.s(6))).append(el("vsname", x.s(7)))
						.append(el("floors", ls.size() - i)).append("</rly>");
			} else if (kind.equals("paper")) {
				String n = "paper" + x.s(0);
				r.b.append("<paper>").append(el("pid", x.s(0))).append(el("pname", x.s(2))).append(el("classid", x.s(1)))
						.append(el("filesize", size(paperFile(x).length))).append(el("downcount", x.count)).append(el("imgs", img(r, n, 80, 133)))
						.append(el("imgm", img(r, n, 160, 267))).append(el("imgl", img(r, n, 320, 533))).append(el("imgact", img(r, n, 480, 800)))
						.append(el("downurl", r.base + "/down/paper_" + x.s(0))).append("</paper>");
			} else if (kind.equals("ring")) {
				r.b.append("<Ring>").append(el("mid", x.s(0))).append(el("mname", x.s(2))).append(el("filesize", size(ringFile(x).length)))
						.append(el("downcount", x.count)).append(el("classid", x.s(1))).append(el("classname", get("ringclass", x.n(1)).s(1)))
						.append(el("filepath", "ring" + x.s(0) + ".mid")).append(el("downurl", r.base + "/down/ring_" + x.s(0))).append("</Ring>");
			} else {
				// fav / share records; x = {contentid, title}
				int t = num(favType), id = x.n(0);
				Rec c = content(t, id);
				r.b.append("<" + kind + ">").append(el(kind + "name", x.s(1))).append(el("contentid", id)).append(el("classtid", c.s(1)));
				if (t == 1)
					r.b.append(el("package", c.s(4))).append(el("vsname", c.s(5))).append(el("filesize", size(apk(c).length)))
							.append(el("icons", img(r, "app" + id, 48, 48))).append(el("downurl", r.base + "/down/soft_" + id));
				else if (t == 2)
					r.b.append(el("icons", img(r, "topic" + id, 160, 160))).append(el("downurl", r.base + "/down/topic_" + id));
				else if (t == 4)
					r.b.append(el("filesize", size(paperFile(c).length))).append(el("icons", img(r, "paper" + id, 160, 267)))
							.append(el("downurl", img(r, "paper" + id, 480, 800)));
				else
					r.b.append(el("filesize", size(ringFile(c).length))).append(el("icons", get("ringclass", c.n(1)).s(1)))
							.append(el("downurl", r.base + "/down/ring_" + id));
				r.b.append("</" + kind + ">");
			}
		}
	}

	/** One <app>; home pictures carry picurl where other lists carry upgradetime. */
	void soft(Reply r, Rec a, boolean pic) {
		String n = "app" + a.s(0);
		r.b.append("<app>").append(el("appid", a.s(0))).append(el("cname", a.s(2))).append(el("ename", a.s(3)))
				.append(el("language", a.s(7))).append(el("downcount", a.count)).append(el("icons", img(r, n, 48, 48)))
				.append(el("iconm", img(r, n, 72, 72))).append(el("review", a.s(13))).append(el("downurl", r.base + "/down/soft_" + a.s(0)))
				.append(el("star", a.s(10))).append(el("vsname", a.s(5))).append(el("filesize", size(apk(a).length)))
				.append(pic ? el("picurl", img(r, n + "pic", 320, 160)) : el("upgradetime", a.s(12))).append(el("package", a.s(4)))
				.append(el("freetype", a.s(11))).append("</app>");
	}

	void download(HttpExchange ex, String name, String base) throws IOException {
		String[] p = name.split("_");
		int id = p.length > 1 ? num(p[1]) : 0, uid = p.length > 2 ? num(p[2]) : 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		int start = range != null && range.startsWith("bytes=") ? num(range.substring(6, Math.max(6, range.indexOf('-')))) : 0;
		byte[] bytes = null;
		String file = null, type = "application/vnd.android.package-archive";
		synchronized (this) {
			Rec x = null;
			if (p[0].equals("soft") || p[0].equals("file")) {
				x = get(p[0].equals("soft") ? "app" : "file", id);
				if (x != null) {
					bytes = apk(x);
					file = x.s(2) + ".apk";
					ex.getResponseHeaders().add("apppkg", p[0].equals("soft") ? x.s(4) : x.s(3));
					ex.getResponseHeaders().add("appicon", img(null, base, (p[0].equals("soft") ? "app" : "file") + id, 48, 48));
					ex.getResponseHeaders().add("appversion", p[0].equals("soft") ? x.s(5) : x.s(4));
					User u = null;
					for (User v : accounts.values())
						if (v.id == uid)
							u = v;
					if (u != null && p[0].equals("soft") && start == 0) {
						u.downs.remove(Integer.valueOf(id));
						u.downs.add(0, id);
					}
				}
			} else if (p[0].equals("topic") && (x = get("topic", id)) != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream z = new ZipOutputStream(out);
				for (Rec f : all("file"))
					if (f.n(1) == id) {
						z.putNextEntry(new ZipEntry("file" + f.s(0) + ".apk"));
						z.write(apk(f));
					}
				z.close();
				bytes = out.toByteArray();
				file = x.s(2) + ".zip";
				type = "application/zip";
			} else if (p[0].equals("ring") && (x = get("ring", id)) != null) {
				bytes = ringFile(x);
				file = x.s(2) + ".mid";
				type = "audio/midi";
			} else if (p[0].equals("paper") && (x = get("paper", id)) != null) {
				bytes = paperFile(x);
				file = x.s(2) + ".png";
				type = "image/png";
			} else if (p[0].equals("update") && p.length > 1 && p[1].equals(all("update").get(0).s(0))) {
				bytes = apk(all("update").get(0));
				file = "update-" + p[1] + ".apk";
			}
			if (x != null && start == 0)
				x.count++;
		}
		if (bytes == null) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		if (start >= bytes.length) {
			ex.getResponseHeaders().add("Content-Range", "bytes */" + bytes.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		// DownloadTask reads this header's ISO-8859-1 characters back as UTF-8 bytes
		ex.getResponseHeaders().add("Content-Disposition", new String(("attachment; filename=" + file).getBytes(UTF_8), ISO_8859_1));
		if (range != null)
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
		ex.sendResponseHeaders(range != null ? 206 : 200, bytes.length - start);
		ex.getResponseBody().write(bytes, start, bytes.length - start);
	}

	void picture(HttpExchange ex, String path) throws IOException {
		// <w>x<h>/<name>.png
		String[] p = path.split("[x/]");
		if (p.length != 3 || !p[2].endsWith(".png") || num(p[0]) <= 0 || num(p[1]) <= 0) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		send(ex, 200, "image/png", png(Math.min(num(p[0]), 1024), Math.min(num(p[1]), 1024), p[2]));
	}

	void waplogin(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
		String site = path.replace("/authorize.aspx", ""), title = null, error = "";
		for (int i = 0; i < SITES.length; i += 2)
			if (SITES[i].equals(site))
				title = SITES[i + 1];
		if (title != null && !str(q, "name").trim().isEmpty()) {
			String name = str(q, "name").trim();
			User u;
			synchronized (this) {
				u = null;
				for (User v : accounts.values())
					if (site.equals(v.regtype) && name.equals(v.nick))
						u = v;
				if (u == null)
					u = newUser(site + (accounts.size() + 1), md5(str(q, "pass")), name, site);
			}
			if (u.pwd.equals(md5(str(q, "pass")))) {
				ex.getResponseHeaders().add("Location", base + "/waplogin/client.aspx?account=" + u.account + "&pwd=" + u.pwd);
				send(ex, 302, "text/plain", new byte[0]);
				return;
			}
			error = "<p>密码错误</p>";
		}
		String html;
		if (path.equals("client.aspx"))
			html = "<p>登录中…</p>";
		else if (title != null)
			html = "<h3>" + title + "帐号登录</h3>" + error + "<form action=\"authorize.aspx\" method=\"get\"><input type=\"hidden\" name=\"from\" value=\""
					+ esc(str(q, "from")) + "\"/><input type=\"hidden\" name=\"vs\" value=\"" + esc(str(q, "vs")) + "\"/>帐号 <input name=\"name\"/><br/>密码 "
					+ "<input name=\"pass\" type=\"password\"/><br/><input type=\"submit\" value=\"授权并登录\"/></form>";
		else {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"/></head><body>" + html + "</body></html>").getBytes(UTF_8));
	}

	// ---- data helpers

	List<Rec> all(String kind) {
		List<Rec> ls = data.get(kind);
		if (ls == null)
			data.put(kind, ls = new ArrayList<Rec>());
		return ls;
	}

	Rec get(String kind, int id) {
		for (Rec x : all(kind))
			if (x.n(0) == id)
				return x;
		return null;
	}

	/** The big class (1 software, 2 games, 3 prettify) a category sits in; 0 for none. */
	int big(int cls) {
		if (cls >= 1 && cls <= 3)
			return cls;
		Rec c = get("class", cls);
		return c == null ? 0 : big(c.n(1));
	}

	/** Apps in category cls or below it; cls 1-3 is a big class, 0 every listed app. */
	List<Rec> apps(int cls) {
		List<Rec> ls = new ArrayList<Rec>();
		for (Rec a : all("app"))
			for (int c = a.n(1); c != 0; c = c <= 3 ? 0 : get("class", c).n(1))
				if (c == cls || cls == 0 && c <= 3) {
					ls.add(a);
					break;
				}
		return ls;
	}

	/** Sorted copy: by the text column col descending (dates, stars), or col -1 by count descending. */
	static List<Rec> sort(List<Rec> ls, final int col) {
		List<Rec> s = new ArrayList<Rec>(ls);
		Collections.sort(s, new Comparator<Rec>() {
			public int compare(Rec a, Rec b) {
				int c = col < 0 ? 0 : b.s(col).compareTo(a.s(col));
				return c != 0 ? c : b.count - a.count;
			}
		});
		return s;
	}

	Rec content(int type, int id) {
		return get(type == 1 ? "app" : type == 2 ? "topic" : type == 4 ? "paper" : type == 5 ? "ring" : "", id);
	}

	static boolean has(List<int[]> ls, int type, int id) {
		for (int[] m : ls)
			if (m[0] == type && m[2] == id)
				return true;
		return false;
	}

	static void removeMark(List<int[]> ls, int type, int id) {
		for (Iterator<int[]> i = ls.iterator(); i.hasNext();) {
			int[] m = i.next();
			if (m[0] == type && m[2] == id)
				i.remove();
		}
	}

	User newUser(String account, String pwd, String nick, String regtype) {
		User u = new User();
		u.id = accounts.size() + 1;
		u.account = account;
		u.pwd = pwd;
		u.nick = nick;
		u.regtype = regtype;
		accounts.put(account, u);
		return u;
	}

	static boolean need(User me, Reply r) {
		if (me == null) {
			r.fail("请先登录").login = 1;
		}
		return me == null;
	}

	/** Version a newer than b, comparing dotted numbers. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0)
				return c > 0;
		}
		return false;
	}

	// ---- files, made once each

	/** A small zip standing for the APK: a note of package and version, padded to the size in data. */
	byte[] apk(Rec x) {
		String key = "apk" + Arrays.toString(x.f);
		byte[] b = files.get(key);
		if (b == null) {
			boolean app = x.f.length > 9, file = x.f.length == 6;
			String pkg = app ? x.s(4) : file ? x.s(3) : "update", vs = app ? x.s(5) : file ? x.s(4) : x.s(0);
			int kb = app ? x.n(8) : file ? x.n(5) : 200;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream z = new ZipOutputStream(out);
				z.putNextEntry(new ZipEntry("stub.txt"));
				z.write(("package=" + pkg + "\nversionName=" + vs + "\n").getBytes(UTF_8));
				z.setLevel(Deflater.NO_COMPRESSION);
				z.putNextEntry(new ZipEntry("assets/pad.bin"));
				z.write(new byte[kb * 1024]);
				z.close();
				files.put(key, b = out.toByteArray());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return b;
	}

	/** A ring: a MIDI file (format 0, 96 ticks a beat at 120 bpm) of eighth notes climbing from a pitch set by the ring id, for its seconds. */
	byte[] ringFile(Rec x) {
		String key = "ring" + x.s(0);
		byte[] b = files.get(key);
		if (b == null) {
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			for (int i = 0; i < 4 * Math.max(1, x.n(3)); i++) {
				byte note = (byte) (48 + 2 * x.n(0) + i % 8);
				t.write(new byte[] { 0, (byte) 0x90, note, 100, 48, (byte) 0x80, note, 0 }, 0, 8);
			}
			t.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, 4);
			ByteBuffer w = ByteBuffer.allocate(22 + t.size());
			w.put("MThd".getBytes(ISO_8859_1)).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 96)
					.put("MTrk".getBytes(ISO_8859_1)).putInt(t.size()).put(t.toByteArray());
			files.put(key, b = w.array());
		}
		return b;
	}

	byte[] paperFile(Rec x) {
		String key = "paper" + x.s(0);
		byte[] b = files.get(key);
		if (b == null)
			files.put(key, b = png(480, 800, "paper" + x.s(0) + ".png"));
		return b;
	}

	/** A solid PNG whose colour comes from the picture's name, so every size of one picture matches. */
	static byte[] png(int w, int h, String name) {
		int rgb = 0x404040 + (name.replaceAll("\\.png$", "").hashCode() & 0x7f7f7f);
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++)
				d.write(row);
			d.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(body);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.length);
		d.write(type.getBytes(ISO_8859_1));
		d.write(body);
		d.writeInt((int) crc.getValue());
	}

	// ---- small helpers

	static String img(Reply r, String name, int w, int h) {
		return img(r, null, name, w, h);
	}

	static String img(Reply r, String base, String name, int w, int h) {
		return (r != null ? r.base : base) + "/pic/" + w + "x" + h + "/" + name + ".png";
	}

	static String size(int bytes) {
		return bytes >= 1048576 ? String.format(Locale.ROOT, "%.2fM", bytes / 1048576.0) : bytes >= 1024 ? bytes / 1024 + "K" : bytes + "B";
	}

	static String el(String tag, Object v) {
		return "<" + tag + ">" + esc(String.valueOf(v)) + "</" + tag + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String str(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	static void split(String s, Map<String, String> m) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}
}
