/* Stand-in for the maker's update server, which the program's Check for Updates asks for the latest version.
 * It serves one version file on this machine:
 *   java stubs/updateserver/UpdateServer.java [port] [version] [product]
 * (defaults 8765, 2018.2.0417, Pathfinder) answers GET /version.json with
 *   {"<product>": {"version": "<version>", "url": "http://localhost:<port>/download"}}
 * and prints the URL to give the program as -Dthunderheadeng.update.url=... (port 0 picks a free port). */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "2018.2.0417";
		String product = args.length > 2 ? args[2] : "Pathfinder";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		int actual = server.getAddress().getPort();
		String base = "http://localhost:" + actual;
		String json = "{\"" + product + "\": {\"version\": \"" + version + "\", \"url\": \"" + base + "/download\"}}";
		server.createContext("/version.json", ex -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println(base + "/version.json");
		System.out.flush();
	}
}
