// Stand-in for the state registration web service, which can't be reached here: a small local HTTP
// server that answers the lookup form from data.txt beside this file, in the page layout the app reads.
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RegistrationServer {
    public static final String PATH = "/kmvdnew/services/registration/registrationnew.php";
    private final List<String[]> sessions = new ArrayList<>();
    private final Map<String, String[]> vehicles = new HashMap<>();

    /** Starts the server on a free port of 127.0.0.1 and returns the lookup URL. */
    public static String start() throws IOException {
        RegistrationServer data = new RegistrationServer();
        for (String line : Files.readAllLines(Paths.get("stubs/registration/data.txt"), UTF_8)) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("session")) {
                data.sessions.add(fields);
            } else if (fields[0].equals("vehicle")) {
                data.vehicles.put(fields[1], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, data::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean session = false;
        for (String[] s : sessions) {
            session |= s[1].equals(cookie) && s[2].equals(form.get("r_token")) && s[3].equals(form.get("captcha"));
        }
        String[] vehicle = vehicles.get(form.get("regfield"));
        String page = !session ? row("Enter the Characters Shown!!!")
                : vehicle == null ? row("The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!")
                : details(vehicle);
        byte[] out = ("<html><body><table>" + row("Vehicle Registration Details") + "</table><table>" + page
                + "</table></body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Rows 3, 5, 9 and 13 of the table, nested rows counted, hold what the app reads. */
    private static String details(String[] v) {
        return row("Registration Details") + row("") + row("")
                + "<tr><td>Registration No</td><td>:</td><td></td><td><font><strong>" + v[1]
                + "</strong></font></td><td><font>" + v[2] + "</font></td></tr>"
                + row("Owner Details")
                + nested(v, 3, "Owner Name|With Effect From|Guardian|Address|Dealer", "1")
                + row("Tax Details")
                + nested(v, 8, "Tax Licence No|Paid On|Paid From|Paid To|Amount|Office|CESS Amount|CESS Date", "")
                + row("Other Details")
                + nested(v, 16, "Category|Vehicle Class|Maker|Maker Class|CC|BHP|Body|Cylinder", "23");
    }

    private static String row(String text) {
        return "<tr><td>" + text + "</td></tr>";
    }

    /** A row holding a table of a header row and a data row; cells whose index is in bare hold no div. */
    private static String nested(String[] v, int from, String headers, String bare) {
        String[] names = headers.split("\\|");
        StringBuilder head = new StringBuilder(), data = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            head.append("<td>").append(names[i]).append("</td>");
            String value = v[from + i];
            data.append("<td>").append(bare.contains("" + i) ? value : "<div>" + value + "</div>").append("</td>");
        }
        return "<tr><td><table><tr>" + head + "</tr><tr>" + data + "</tr></table></td></tr>";
    }
}
