/*
 * Stand-in for the app's API server, which can't be reached here: a small working replacement on
 * the JDK's HTTP server. It answers each request that the app sends to R.string.server_url (and
 * the images under R.string.site_url) in the shapes the app's parsers read, from data.json beside
 * it; what the app sends it (users, town changes, settings, photos, reports) is kept in memory
 * while it runs.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Each request goes through the synchronized handle method, which splits the raw path into decoded
 * segments (a literal "+" stays "+") and picks a builder by the first segment. Every builder
 * answers with a JSON envelope of string "code", "message" and optional "data", sent with HTTP
 * status 200 even when the code is an error; only GetImage sends raw JPEG bytes or a bodiless 404,
 * and a JSON or runtime failure becomes a 500 text reply. Users, settings keyed by the token
 * header, and one uploaded image per user id are kept in memory, and a report that names a mime
 * type takes the image its user uploaded before it.
 */
public class ApiServer {

    private static final String[] SETTINGS = {"stazioneTempMaxMin", "stazioneTempMax", "stazioneTempMaxCheck",
            "stazioneTempMin", "stazioneTempMinCheck", "blogNews", "alertNews", "buongiornoNews", "stazioneName"};
    private static final Pattern IMAGE = Pattern.compile("(.+)-w=(\\d+)-h=(\\d+)-q=(\\d+)");

    private final HttpServer server;
    private final JSONObject data;
    private final Date published = new Date();
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private ApiServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on this machine's port, the one that server_url names. */
    public static ApiServer start(int port) throws IOException, JSONException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports received so far, in order. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONObject reply;
        try {
            switch (path[0]) {
                case "previsioni":
                    reply = previsioni(path[1], path[2], site);
                    break;
                case "comuni":
                    reply = comuni();
                    break;
                case "blog":
                    reply = blog(path[1]);
                    break;
                case "stazioni":
                    reply = stazioni(path[1]);
                    break;
                case "facebookLogin":
                    reply = facebookLogin(path[1], path[2], path[3], path[4], form(body).get("user"));
                    break;
                case "setcomune":
                    reply = setComune(path[1], path[2]);
                    break;
                case "getIcons":
                    reply = ok(null).put("icons", data.getJSONArray("icons"));
                    break;
                case "image":
                    reply = image(path[1], form(body).get("image"));
                    break;
                case "setSegnalazione":
                    reply = setSegnalazione(path[1], path[2], path[3], path.length > 4 ? path[4] : "");
                    break;
                case "getpreference":
                    reply = getPreference(exchange.getRequestHeaders().getFirst("MateraMeteo-User-Token"));
                    break;
                case "setpreference":
                    reply = setPreference(exchange.getRequestHeaders().getFirst("MateraMeteo-User-Token"), path);
                    break;
                case "GetImage":
                    byte[] image = getImage(path[1]);
                    send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                    return;
                default:
                    reply = error(404, "Richiesta sconosciuta");
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject previsioni(String town, String section, String site) throws JSONException {
        JSONObject comune = data.getJSONObject("comuni").optJSONObject(town);
        if (comune == null) {
            return error(404, "Comune sconosciuto: " + town);
        }
        Calendar time = Calendar.getInstance();
        time.setTime(published);
        switch (section) {
            case "instagram":
                // The bulletin is the one published when this server started
                JSONObject bulletin = new JSONObject(comune.getJSONObject("bollettino").toString());
                return ok(bulletin.put("data", new SimpleDateFormat("'Ultimo aggiornamento del 'dd/MM/yyyy' alle 'HH:mm").format(published)));
            case "current":
                JSONObject current = new JSONObject(comune.getJSONObject("current").toString());
                current.put("header", site + "/GetImage/placeholder-w=0-h=0-q=90/" + town + ".jpg");
                return ok(new JSONObject().put("current", current));
            case "12hour":
                // The hours follow the publication time, evenly over the next twelve hours
                JSONArray hours = comune.getJSONArray("12hour");
                JSONArray hourly = new JSONArray();
                for (int i = 0; i < hours.length(); i++) {
                    time.add(Calendar.HOUR_OF_DAY, 12 / hours.length());
                    JSONObject hour = new JSONObject(hours.getJSONObject(i).toString());
                    hour.put("view_time", String.format(Locale.ITALIAN, "%02d:00", time.get(Calendar.HOUR_OF_DAY)));
                    hourly.put(hour.put("colorTemp", colorTemp(hour.getDouble("temp_c"))));
                }
                return ok(new JSONObject().put("12hour", hourly));
            case "5day":
                // Day "0" is the publication day, the others follow it
                JSONArray days = comune.getJSONArray("5day");
                JSONObject daily = new JSONObject();
                for (int i = 0; i < days.length(); i++) {
                    String name = new SimpleDateFormat("EEEE", Locale.ITALIAN).format(time.getTime());
                    JSONObject day = new JSONObject(days.getJSONObject(i).toString());
                    day.put("view_day", Character.toUpperCase(name.charAt(0)) + name.substring(1));
                    day.put("view_date", new SimpleDateFormat("dd/MM", Locale.ITALIAN).format(time.getTime()));
                    daily.put(String.valueOf(i), day);
                    time.add(Calendar.DAY_OF_MONTH, 1);
                }
                return ok(new JSONObject().put("5day", daily));
            default:
                return error(404, "Previsione sconosciuta: " + section);
        }
    }

    private JSONObject comuni() throws JSONException {
        JSONObject comuni = data.getJSONObject("comuni");
        JSONArray list = new JSONArray();
        Iterator<String> names = comuni.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject comune = comuni.getJSONObject(name);
            list.put(new JSONObject().put("key", list.length() + 1).put("name", name)
                    .put("title", comune.get("title")).put("altitude", comune.get("altitude")));
        }
        return ok(list);
    }

    private JSONObject blog(String article) throws JSONException {
        JSONArray articles = data.getJSONArray("articoli");
        if (article.equals("news")) {
            return ok(data.getJSONArray("news"));
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject item = articles.getJSONObject(i);
            if (article.isEmpty()) {
                list.put(new JSONObject(item, new String[]{"id", "titolo", "image", "data", "categoria"}));
            } else if (item.getString("id").equals(article)) {
                return ok(item);
            }
        }
        return article.isEmpty() ? ok(list) : error(404, "Articolo non trovato");
    }

    private JSONObject stazioni(String name) throws JSONException {
        JSONArray stazioni = data.getJSONArray("stazioni");
        JSONArray list = new JSONArray();
        for (int i = 0; i < stazioni.length(); i++) {
            JSONObject stazione = stazioni.getJSONObject(i);
            String colour = colorTemp(stazione.getDouble("temp"));
            if (name.isEmpty()) {
                list.put(new JSONObject().put("name", stazione.get("name")).put("title", stazione.get("titolo"))
                        .put("time", stazione.get("view_time")).put("date", stazione.get("view_date"))
                        .put("temp", stazione.get("temp")).put("color_temp", colour).put("stato", stazione.get("stato"))
                        .put("stato_text", stazione.getString("stato").equals("2") ? "Online" : "Offline"));
            } else if (stazione.getString("name").equals(name)) {
                // Dew point (Magnus formula) and humidex follow from temperature and humidity
                double temp = stazione.getDouble("temp");
                double gamma = Math.log(stazione.getDouble("hum") / 100) + 17.62 * temp / (243.12 + temp);
                double dewpoint = 243.12 * gamma / (17.62 - gamma);
                double humidex = temp + 0.5555 * (6.11 * Math.exp(5417.753 * (1 / 273.16 - 1 / (273.15 + dewpoint))) - 10);
                JSONObject readings = new JSONObject(stazione.toString()).put("colr_temp", colour)
                        .put("dewpoint", Math.round(dewpoint * 10) / 10.0).put("humidex", Math.round(humidex * 10) / 10.0);
                JSONObject info = new JSONObject(stazione, new String[]{"label", "titolo", "name"});
                return ok(new JSONObject().put("data", readings).put("info", info));
            }
        }
        return name.isEmpty() ? ok(list) : error(404, "Stazione non trovata");
    }

    private JSONObject facebookLogin(String fbId, String town, String nome, String cognome, String mail) throws JSONException {
        JSONObject user = null;
        for (JSONObject known : users) {
            if (known.getString("fb_id").equals(fbId)) {
                user = known;
            }
        }
        if (user == null) {
            user = new JSONObject().put("id", String.valueOf(users.size() + 1)).put("fb_id", fbId).put("user", mail)
                    .put("nome", nome).put("cognome", cognome).put("comune_id", town);
            users.add(user);
        }
        return ok(new JSONObject(user, new String[]{"id", "user", "nome", "cognome", "comune_id"}));
    }

    private JSONObject setComune(String town, String userId) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("id").equals(userId)) {
                user.put("comune_id", town);
                return ok(null);
            }
        }
        return error(404, "Utente non trovato");
    }

    private JSONObject image(String userId, String encoded) throws JSONException {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            // left null: not an image
        }
        if (image == null) {
            return error(400, "Immagine non valida");
        }
        byte[] processed = jpeg(image, image.getWidth(), image.getHeight(), 85);
        images.put(userId, processed);
        return ok(null).put("image", Base64.getEncoder().encodeToString(processed));
    }

    private JSONObject setSegnalazione(String condition, String town, String userId, String mime) throws JSONException {
        JSONObject report = new JSONObject().put("condizione", condition).put("comune", town).put("utente", userId).put("mime", mime);
        if (!mime.isEmpty()) {
            byte[] image = images.remove(userId);
            if (image == null) {
                return error(404, "Nessuna immagine caricata");
            }
            report.put("image", Base64.getEncoder().encodeToString(image));
        }
        reports.add(report);
        return ok(null);
    }

    private JSONObject getPreference(String token) throws JSONException {
        JSONObject saved = settings.containsKey(token) ? settings.get(token) : data.getJSONObject("preferenze");
        JSONArray stazioni = data.getJSONArray("stazioni");
        JSONArray list = new JSONArray();
        for (int i = 0; i < stazioni.length(); i++) {
            JSONObject stazione = stazioni.getJSONObject(i);
            list.put(new JSONObject().put("id", stazione.get("name")).put("title", stazione.get("titolo")));
        }
        return ok(new JSONObject(saved.toString()).put("stazioni", list));
    }

    private JSONObject setPreference(String token, String[] path) throws JSONException {
        JSONObject saved = new JSONObject();
        for (int i = 0; i < SETTINGS.length; i++) {
            saved.put(SETTINGS[i], path[i + 1]);
        }
        settings.put(token, saved);
        return ok(null);
    }

    private byte[] getImage(String spec) throws IOException {
        Matcher matcher = IMAGE.matcher(spec);
        byte[] file = matcher.matches() ? resource(matcher.group(1) + ".png") : null;
        if (file == null) {
            return null;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        int width = Integer.parseInt(matcher.group(2));
        int height = Integer.parseInt(matcher.group(3));
        return jpeg(image, width == 0 ? image.getWidth() : width, height == 0 ? image.getHeight() : height,
                Integer.parseInt(matcher.group(4)));
    }

    /** The colour of a temperature: blue when cold, through green, to red when hot. */
    private static String colorTemp(double temp) {
        return temp < 0 ? "#1E88E5" : temp < 10 ? "#039BE5" : temp < 20 ? "#43A047" : temp < 30 ? "#FB8C00" : "#E53935";
    }

    private static byte[] jpeg(BufferedImage image, int width, int height, int quality) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.setOutput(ImageIO.createImageOutputStream(bytes));
            writer.write(null, new IIOImage(scaled, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8).trim());
            }
        }
        return fields;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", "200").put("message", "OK").putOpt("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", String.valueOf(code)).put("message", message);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
