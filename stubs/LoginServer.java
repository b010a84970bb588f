// Stand-in for the login server, which can't be had here: captcha, login and register as JSON over
// HTTP on 127.0.0.1, users kept in memory; each captcha's code is logged to stdout.
// Start: java stubs/LoginServer.java [port] [invite code ...]
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class LoginServer {
    static final Map<String, String> captchas = new ConcurrentHashMap<>();
    static final Map<String, List<String>> users = new ConcurrentHashMap<>(); // phone: password, nickname
    static final SecureRandom random = new SecureRandom();
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static Set<String> invites;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10008;
        invites = Set.of(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/captcha", x -> reply(x, null, captcha()));
        server.createContext("/login", x -> {
            Map<String, String> r = read(x);
            String code = captchas.remove(r.getOrDefault("captchaId", ""));
            List<String> user = users.get(r.getOrDefault("phone", ""));
            reply(x, code == null || !code.equalsIgnoreCase(r.get("code")) ? "Wrong captcha"
                    : user == null || !user.get(0).equals(r.get("password")) ? "Wrong phone or password"
                    : null, "{}");
        });
        server.createContext("/register", x -> {
            Map<String, String> r = read(x);
            String phone = r.get("phone"), password = r.get("password"), nickname = r.get("nickname");
            reply(x, phone == null || password == null || nickname == null ? "Phone, password and nickname are required"
                    : !invites.contains(r.get("inviteCode")) ? "Invalid invite code"
                    : users.putIfAbsent(phone, List.of(password, nickname)) != null ? "This phone is already registered"
                    : null, "{}");
        });
        server.start();
        System.out.println("LoginServer on port " + port);
    }

    /** A fresh random code drawn into a PNG: {"id": new id, "img": base64 PNG}. */
    static String captcha() throws IOException {
        String code = String.format("%04d", random.nextInt(10000)), id = UUID.randomUUID().toString();
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 22, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        captchas.put(id, code);
        System.out.println("captcha " + id + " " + code); // the development log that tests read
        return "{\"id\":\"" + id + "\",\"img\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}";
    }

    /** The string fields of a flat JSON request body. */
    static Map<String, String> read(HttpExchange x) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) fields.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        return fields;
    }

    /** 200 with [body], or 400 with {"msg": error}. */
    static void reply(HttpExchange x, String error, String body) throws IOException {
        byte[] bytes = (error == null ? body : "{\"msg\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
