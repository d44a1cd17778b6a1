// Replacement for the airline-ticket checking website that checkET and checkReceipt call (JDK only): it
// serves the code pictures and answers both checks from the tickets in tickets.txt. Start it alone from the
// project folder with `java stubs/server/site/TicketSite.java [port]` (port 8080 by default), and point the
// app at it with the proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class TicketSite {
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String REFUSED = "<tr><td><img src=\"/TalleviaET/images/newvalidate/top007.gif\" width=\"640\" height=\"23\" /></td></tr>\n"
			+ "<tr><td>验证码或客票信息有误</td></tr>\n";
	// %2$s is the ticket number, %4$s to %11$s the passenger to the insurance (fields of a ticket line).
	private static final String TICKET = "<tr><td>旅客姓名</td><td width=\"191\" align=\"left\" class=\"font14_line18\">%4$s</td>\n"
			+ "<td>有效身份证件号码</td><td width=\"193\" align=\"left\" class=\"font14_line18\">%5$s&nbsp;</td></tr>\n"
			+ "<tr><td>电子客票号码</td><td align=\"left\" class=\"font14_line18\">%2$s&nbsp;&nbsp;</td></tr>\n"
			+ "<tr><td>印刷序号</td>%12$s</tr>\n"
			+ "<tr><td>票价</td><td align=\"left\"><span class=\"font14_line18\">%6$s&nbsp;</span></td>\n"
			+ "<td>承运人</td><td align=\"left\" class=\"font14_line18\">%7$s&nbsp;</td></tr>\n"
			+ "<tr><td>税费</td><td align=\"left\"><span class=\"font14_line18\">%8$s</span></td>\n"
			+ "<td>签注</td><td align=\"left\"><span class=\"font14_line18\">%9$s&nbsp;</span></td></tr>\n"
			+ "<tr><td>合计</td><td align=\"left\" class=\"font14_line18\">%10$s</td>\t\t\n"
			+ "<td>保险费</td><td align=\"left\"><span class=\"STYLE15\">%11$s</span></td></tr>\n"
			+ "<tr><td>航班</td><td>出发/到达</td><td>起飞时间</td><td>舱位</td><td>客票状态</td></tr>\n";
	private static final String SEGMENT = "<tr><td height=\"23\" align=\"center\">%s<br>%s</td><td align=\"center\">%s<br>%s</td>"
			+ "<td align=\"center\">%s</td><td align=\"center\">%s</td><td align=\"center\" width=\"138\">%s</td></tr>\n";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** Each ticket: its ticket line's fields, then those of its segment lines. */
	private final List<List<String[]>> tickets = new ArrayList<List<String[]>>();
	private final HttpServer server;
	private volatile String lastCode;

	public TicketSite(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/server/site/tickets.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|");
			if (fields[0].equals("ticket"))
				tickets.add(new ArrayList<String[]>());
			tickets.get(tickets.size() - 1).add(fields);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/TalleviaET/servlet/certify.CallYan", this::picture);
		server.createContext("/TalleviaET/servlet/certify.CallYanInvoice", this::picture);
		server.createContext("/TalleviaET/validateET.do", exchange -> check(exchange, false));
		server.createContext("/TalleviaET/validateInvoice.do", exchange -> check(exchange, true));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The code in the picture drawn last, as a person reads it off the screen. */
	public String lastCode() {
		return lastCode;
	}

	public void stop() {
		server.stop(0);
	}

	/** Starts a session with a fresh code and answers the code drawn into a PNG, with the session and balancer cookies. */
	private void picture(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++)
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		String session = new BigInteger(80, random).toString(16).toUpperCase();
		codes.put(session, code.toString());
		lastCode = code.toString();

		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 20);
		g.setColor(Color.BLUE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
		g.drawString(lastCode, 4, 16);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/TalleviaET");
		exchange.getResponseHeaders().add("Set-Cookie", "AlteonP=" + session.substring(0, 8) + "; Path=/");
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(exchange, png.toByteArray());
	}

	/**
	 * Checks the GBK form against the session's code (letters in either case, used once) and the tickets:
	 * by number and passenger name, or by number and receipt serial. Answers the ticket's page or a refusal.
	 */
	private void check(HttpExchange exchange, boolean receipt) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				form.put(URLDecoder.decode(nameValue[0], "GBK"), URLDecoder.decode(nameValue[1], "GBK"));
		}
		String code = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : cookie == null ? new String[0] : cookie.split(";"))
			if (part.trim().startsWith("JSESSIONID="))
				code = codes.remove(part.trim().substring("JSESSIONID=".length()));

		StringBuilder page = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\"></head><body><table>\n");
		List<String[]> found = null;
		if (code != null && code.equalsIgnoreCase(form.get(receipt ? "rand_invoice" : "rand")))
			for (List<String[]> ticket : tickets)
				if (ticket.get(0)[1].equals(form.get("etNo"))
						&& ticket.get(0)[receipt ? 2 : 3].equals(form.get(receipt ? "invoiceNo" : "passengerName")))
					found = ticket;
		if (found == null)
			page.append(REFUSED);
		else {
			String[] fields = found.get(0);
			String receiptCell = receipt ? "<td align=\"left\" class=\"font14_line18\">" + fields[2] + "&nbsp;&nbsp;</td>"
					: "<td align=\"left\"><span class=\"STYLE9\">" + fields[2] + "</span> </td>";
			List<String> values = new ArrayList<String>(List.of(fields));
			values.add(receiptCell);
			page.append(String.format(TICKET, values.toArray()));
			for (String[] segment : found.subList(1, found.size()))
				page.append(String.format(SEGMENT, segment[1].substring(0, 2), segment[1].substring(2), segment[2], segment[3],
						segment[4], segment[5], segment[6]));
		}
		page.append("</table></body></html>\n");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
		send(exchange, page.toString().getBytes("GBK"));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		TicketSite site = new TicketSite(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Ticket site replacement on 127.0.0.1:" + site.port());
	}
}
