/*
 * STAND-IN for the payment gateway, which can't be had here. JDK only: an HTTPS server on this
 * machine, with the certificate in gateway.p12 beside this file, run as its own process, which
 * start() launches and which ends when its starter does. It does the gateway's work on the form
 * fields that the tasks post: it checks the account and restrict key it was started with;
 * approves a Sale, AuthOnly or Return with a Total above 0 and a card that passes Luhn and has
 * not expired (keyed, a swiped track in BBPOS hex, or EMV tags 5A and 5F24); approves a Void,
 * Auth2Sale, Reversal or Return with a TransID only for a TransID it approved; records an
 * entry-only post and answers it as declined. JSON=YES gets a JSON answer, any other post one
 * line of text. It prints a line for each request, card numbers cut to their last four.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
    private static final String KEYSTORE = "stubs/gateway/gateway.p12";
    private static final String PASSWORD = "standin";
    private static final String PATH = "/cgi-bin/mobile/transactSDK.pl";
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d+)\\^[^^]*\\^(\\d{4}).*");
    private static final Set<String> HIDDEN = Set.of("RestrictKey", "CardNo", "CVV2", "EncData", "EmvData");

    /** The lines the gateway printed, one for each request, as start() received them. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static String sUrl;

    private final String sAccount;
    private final String sKey;
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastTransID = new AtomicInteger(1000);
    private final Random random = new Random();

    private Gateway(String pAccount, String pKey) {
        sAccount = pAccount;
        sKey = pKey;
    }

    /** Runs the gateway for the account and restrict key given, and prints its address. */
    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, new Gateway(args[0], args[1])::handle);
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort() + PATH);
        // The process that started this one holds its input; when that closes, stop.
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    /**
     * Starts the gateway as its own process, once, and points epn.gateway.url at it. Its lines
     * are printed and kept in requests.
     */
    public static synchronized String start(String pAccount, String pKey) throws IOException {
        if (sUrl != null)
            return sUrl;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Gateway.class.getName(), pAccount, pKey)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        sUrl = out.readLine();
        if (sUrl == null)
            throw new IOException("The gateway stand-in did not start");
        Thread printer = new Thread(() -> out.lines().forEach(line -> {
            requests.add(line);
            System.out.println("gateway: " + line);
        }));
        printer.setDaemon(true);
        printer.start();
        System.setProperty("epn.gateway.url", sUrl);
        return sUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A repeated field's last value counts.
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] card = readCard(form);
        String[] answer = answer(form, card);

        StringBuilder line = new StringBuilder();
        form.forEach((name, value) -> line.append(name).append('=').append(HIDDEN.contains(name) ? "..." : value).append(' '));
        if (card != null)
            line.append("card ...").append(card[0].substring(Math.max(0, card[0].length() - 4))).append(' ');
        System.out.println(line + "-> " + String.join(" ", answer));

        boolean json = "YES".equals(form.get("JSON"));
        String body = json ? String.format("{\"Success\":\"%s\",\"RespText\":\"%s\",\"TransID\":\"%s\",\"AuthCode\":\"%s\"}", (Object[]) answer) : String.join(",", answer);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Success, RespText, TransID and AuthCode for one post. */
    private String[] answer(Map<String, String> form, String[] card) {
        String type = form.getOrDefault("TranType", "");
        String transID = form.getOrDefault("TransID", "");
        if (!sAccount.equals(form.get("ePNAccount")) || !sKey.equals(form.get("RestrictKey")))
            return decline("Invalid ePNAccount or RestrictKey");
        if (form.containsKey("EMVOfflineDecline") || form.containsKey("EMVError"))
            return new String[]{"N", form.containsKey("EMVOfflineDecline") ? "DECLINED OFFLINE, RECORDED" : "EMV ERROR, RECORDED", newTransID(), ""};
        if (type.equals("Void") || type.equals("Auth2Sale") || type.equals("Reversal") || (type.equals("Return") && !transID.isEmpty()))
            return approved.contains(transID) ? approve() : decline("Unknown TransID " + transID);
        if (!type.equals("Sale") && !type.equals("AuthOnly") && !type.equals("Return"))
            return decline("Unknown TranType " + type);
        try {
            if (new BigDecimal(form.get("Total")).signum() <= 0)
                return decline("Invalid Total");
        } catch (RuntimeException e) {
            return decline("Invalid Total");
        }
        if (card == null)
            return decline("No card data");
        if (!luhn(card[0]))
            return decline("Invalid card number");
        if (!card[1].matches("\\d{4}") || YearMonth.of(2000 + Integer.parseInt(card[1].substring(0, 2)), Integer.parseInt(card[1].substring(2))).isBefore(YearMonth.now()))
            return decline("Card expired");
        return approve();
    }

    private String newTransID() {
        return String.valueOf(lastTransID.incrementAndGet());
    }

    private String[] approve() {
        String transID = newTransID();
        approved.add(transID);
        return new String[]{"Y", "APPROVED", transID, String.format("%06d", random.nextInt(1000000))};
    }

    private static String[] decline(String pWhy) {
        return new String[]{"N", pWhy, "", ""};
    }

    /** The card number and its expiry as YYMM, or null where the post has no card. */
    private static String[] readCard(Map<String, String> form) {
        if (form.containsKey("EmvData")) {
            Map<String, String> tags = new LinkedHashMap<String, String>();
            String tlv = form.get("EmvData");
            for (int i = 0; i + 4 <= tlv.length(); ) {
                int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
                String tag = tlv.substring(i, i + tagLength);
                int length = Integer.parseInt(tlv.substring(i + tagLength, i + tagLength + 2), 16) * 2;
                i += tagLength + 2;
                tags.put(tag, tlv.substring(i, Math.min(i + length, tlv.length())));
                i += length;
            }
            String expiry = tags.getOrDefault("5F24", "");
            return new String[]{tags.getOrDefault("5A", "").replace("F", ""), expiry.substring(0, Math.min(4, expiry.length()))};
        }
        if ("BBPOS".equals(form.get("EncFormat")) && form.containsKey("EncData")) {
            String hex = form.get("EncData");
            StringBuilder track = new StringBuilder();
            for (int i = 0; i + 2 <= hex.length(); i += 2)
                track.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            Matcher m = TRACK1.matcher(track);
            return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
        }
        if (form.containsKey("CardNo")) {
            String year = form.getOrDefault("ExpYear", "");
            return new String[]{form.get("CardNo"), year.substring(Math.max(0, year.length() - 2)) + String.format("%2s", form.getOrDefault("ExpMonth", "")).replace(' ', '0')};
        }
        return null;
    }

    private static boolean luhn(String pNumber) {
        if (!pNumber.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < pNumber.length(); i++) {
            int digit = pNumber.charAt(pNumber.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
