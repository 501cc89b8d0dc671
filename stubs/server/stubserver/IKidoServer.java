/*
 * Stand-in for the iKido PHP server, which can't be had: it implements, in memory, every endpoint of
 * the protocol the app speaks (sign in, the dans' programmes, exam sessions and their marks,
 * results, statistics, progression, media names) and serves the media files of a folder.
 * It speaks HTTPS with the key of the keystore that javax.net.ssl.keyStore names (the build makes
 * target/stub-server.p12 for www.server.example and localhost).
 * Run alone: java -Djavax.net.ssl.keyStore=target/stub-server.p12 -Djavax.net.ssl.keyStorePassword=ikido-stub
 *   stubs/server/stubserver/IKidoServer.java [port, default 443] [media folder, default stubs/media]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class IKidoServer {

	static final String[][] USERS = { { "sensei", "aikido" }, { "deshi", "ukemi" }, { "uke", "tenkan" }, { "nage", "irimi" } };
	static final String[] SITUATIONS = { "Suwari waza", "Hanmi handachi", "Tachi waza", "Ushiro waza" };
	static final String[] ATTAQUES = { "Shomen uchi", "Katate dori", "Ryote dori", "Tsuki" };
	static final String[] TECHNIQUES = { "Ikkyo", "Nikyo", "Irimi nage", "Kote gaeshi" };
	static final int DANS = 4;

	static class Session {
		int id, user, grade, tpsExam;
		String date;
		List<Integer> references = new ArrayList<>();
		Map<Integer, Integer> marks = new LinkedHashMap<>();
		Double score;
	}

	private static IKidoServer running;

	private final HttpsServer server;
	private final File mediaDir;
	private final Map<Integer, Session> sessions = new LinkedHashMap<>();
	private int nextSession = 1;

	private IKidoServer(int port, File mediaDir) throws IOException {
		this.mediaDir = mediaDir;
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/ikido/", this::handle);
		server.start();
	}

	/** Starts the server once in this process and gives it back on later calls. */
	public static synchronized IKidoServer start(int port, File mediaDir) throws IOException {
		if (running == null)
			running = new IKidoServer(port, mediaDir);
		return running;
	}

	/** Forgets every session, as a fresh server would. */
	public synchronized void reset() {
		sessions.clear();
		nextSession = 1;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port, new File(args.length > 1 ? args[1] : "stubs/media"));
		System.out.println("iKido stub server on port " + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/ikido/media_ikido/") || path.startsWith("/ikido/son_ikido/")) {
				File file = new File(mediaDir, path.substring("/ikido/".length()));
				send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
				return;
			}
			Map<String, String> p = parameters(exchange);
			Object answer;
			synchronized (this) {
				answer = answer(path.substring(path.lastIndexOf('/') + 1), p);
			}
			if (answer == null)
				send(exchange, 404, new byte[0]);
			else
				send(exchange, 200, json(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static int integer(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(p.get(name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	private Object answer(String endpoint, Map<String, String> p) {
		int user = integer(p, "id_user");
		Session session = sessions.get(integer(p, "id_session"));
		switch (endpoint) {
		case "connexion.php":
			for (int i = 0; i < USERS.length; i++)
				if (USERS[i][0].equals(p.get("login")) && USERS[i][1].equals(p.get("password")))
					return map("connexion", "ok", "user_info", map("id_user", i + 1, "login", USERS[i][0]));
			return map("connexion", "error", "message", "Identifiant ou mot de passe incorrect");
		case "get_examiner.php":
			return validDan(integer(p, "grade")) ? examiner(integer(p, "grade"), null) : map("error", "Dan inconnu");
		case "get_session.php":
			List<Object> open = new ArrayList<>();
			for (Session s : sessions.values())
				if (s.user == user && s.score == null)
					open.add(map("id_session", s.id, "date_session", s.date, "grade", s.grade));
			return map("tab_get_session", open);
		case "creationSessionProgramme.php":
			int tpsExam = integer(p, "tpsExam");
			if (!validDan(integer(p, "grade")) || user < 1 || user > USERS.length || tpsExam < 1)
				return map("error", "Impossible de créer la session");
			session = new Session();
			session.id = nextSession++;
			session.user = user;
			session.grade = integer(p, "grade");
			session.tpsExam = tpsExam;
			session.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			sessions.put(session.id, session);
			return examiner(session.grade, session);
		case "get_programme.php":
			if (session == null || session.user != user || session.score != null)
				return map("error", "Session introuvable");
			return examiner(session.grade, session);
		case "ajoutnoteProgramme.php":
			int note = integer(p, "note");
			boolean added = session != null && session.score == null && session.references.contains(integer(p, "id_refexaminer"))
					&& (note == 0 || note == 5 || note == 10);
			if (added)
				session.marks.put(integer(p, "id_refexaminer"), note);
			return map("ajoutNote", added);
		case "ajoutenoteSession.php":
			if (session == null || session.score != null || session.marks.isEmpty())
				return map("ajoutNote", false);
			session.score = mean(session.marks.values());
			return map("ajoutNote", true);
		case "get_resultat.php":
			if (session == null || session.score == null)
				return map("error", "Session non terminée");
			return map("score_session", session.score, "nbquestions_session", session.references.size(), "tpsExamen", session.tpsExam);
		case "get_statistiques.php":
			return map("tab_get_resultat", statistiques(user));
		case "get_progression.php":
			List<Object> rows = new ArrayList<>();
			for (Session s : sessions.values())
				if (s.user == user && s.score != null)
					rows.add(map("date", s.date, "grade", s.grade, "note", s.score));
			return map("tab_get_progression", rows);
		case "getMediaNames.php":
			List<Object> names = new ArrayList<>();
			long size = 0;
			for (String folder : new String[] { "media_ikido", "son_ikido" }) {
				String[] files = new File(mediaDir, folder).list();
				Arrays.sort(files);
				for (String f : files) {
					names.add(folder + "/" + f);
					size += new File(mediaDir, folder + "/" + f).length();
				}
			}
			return map("medias", names, "size", size);
		default:
			return null;
		}
	}

	private static boolean validDan(int grade) {
		return grade >= 1 && grade <= DANS;
	}

	private static double mean(Iterable<? extends Number> values) {
		double sum = 0;
		int n = 0;
		for (Number v : values) {
			sum += v.doubleValue();
			n++;
		}
		return sum / n;
	}

	private static String file(String name) {
		return name.toLowerCase().replace(' ', '_');
	}

	/**
	 * The programme of a dan: its first situations, each with two attack-techniques. For a session,
	 * its id and a reflexion time sharing the exam time between the questions.
	 */
	private static Map<String, Object> examiner(int grade, Session session) {
		List<Object> situations = new ArrayList<>();
		List<Integer> references = new ArrayList<>();
		for (int s = 0; s < grade; s++) {
			List<Object> attatech = new ArrayList<>();
			for (int k = 0; k < 2; k++) {
				int a = (s + k) % ATTAQUES.length, t = (s + 2 * k + grade) % TECHNIQUES.length;
				String attaque = ATTAQUES[a], technique = TECHNIQUES[t];
				int reference = grade * 100 + s * 10 + k + 1;
				references.add(reference);
				attatech.add(map("id_attatech", a * TECHNIQUES.length + t + 1,
						"nom_attatech", attaque + " - " + technique,
						"media_attaque", "attaque_" + file(attaque) + ".png",
						"son_attaque", "attaque_" + file(attaque) + ".wav",
						"son_technique", "technique_" + file(technique) + ".wav",
						"media_attatech", "technique_" + file(technique) + ".png",
						"video_attatech", technique.equals("Irimi nage") ? "video_irimi_nage.mp4" : null,
						"reference", reference));
			}
			situations.add(map("id_situation", s + 1, "nom_situation", SITUATIONS[s],
					"media_situation", "situation_" + file(SITUATIONS[s]) + ".png",
					"son_situation", "situation_" + file(SITUATIONS[s]) + ".wav", "tab_attatech", attatech));
		}
		Map<String, Object> examiner = map("duree_reflexion", 10, "tab_combo_examiner", situations);
		if (session != null) {
			session.references = references;
			examiner.put("id_session", session.id);
			examiner.put("duree_reflexion", session.tpsExam * 60 / references.size());
		}
		return examiner;
	}

	/** The user's closed sessions, and the rank of the user's mean among all users' (1 = best). */
	private List<Object> statistiques(int user) {
		Map<Integer, List<Double>> scores = new HashMap<>();
		for (Session s : sessions.values())
			if (s.score != null)
				scores.computeIfAbsent(s.user, u -> new ArrayList<>()).add(s.score);
		List<Object> rows = new ArrayList<>();
		List<Double> own = scores.get(user);
		if (own == null)
			return rows;
		double moyenne = mean(own);
		int sup5 = 0, rank = 1;
		for (double score : own)
			if (score >= 5)
				sup5++;
		for (List<Double> other : scores.values())
			if (mean(other) > moyenne)
				rank++;
		rows.add(map("nbParties", own.size(), "votreMoyenne", moyenne, "nbMoyenneSup5", sup5, "nbMoyenneInf5", own.size() - sup5,
				"votreClassement", rank));
		return rows;
	}

	private static String json(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		StringBuilder out = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				out.append(out.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return out.length() == 0 ? "{}" : out.append('}').toString();
		}
		if (value instanceof List) {
			for (Object o : (List<?>) value)
				out.append(out.length() == 0 ? "[" : ",").append(json(o));
			return out.length() == 0 ? "[]" : out.append(']').toString();
		}
		out.append('"');
		for (char c : value.toString().toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
