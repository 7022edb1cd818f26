// Stand-in for the app store (Google Play) that VersionChecker asks for the app's newest published version.
// A tiny HTTP server on 127.0.0.1, started with a package name and the version it answers for it: GET <Url()>?id=<package>
// gives an app page that marks the version as schema.org softwareVersion; another id gives 404. Point
// VersionChecker._ServerURL at Url(). It contacts nothing.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StoreStandIn
{
	public final String packageName;
	public volatile String version;
	private final HttpServer server;

	private StoreStandIn(String packageName, String version) throws Exception
	{
		this.packageName = packageName;
		this.version = version;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/store/apps/details", new HttpHandler() {
			public void handle(HttpExchange exchange)
			{
				try {
					answer(exchange);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static StoreStandIn Start(String packageName, String version) throws Exception
	{
		return new StoreStandIn(packageName, version);
	}

	/** The address of the store's app pages, for VersionChecker._ServerURL. */
	public String Url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details";
	}

	public void Stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws Exception
	{
		String id = PushServerStandIn.Query(exchange.getRequestURI().getRawQuery()).get("id");
		if (!packageName.equals(id)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] page = ("<html><body><div itemscope itemtype=\"http://schema.org/SoftwareApplication\">\n"
				+ "<span itemprop=\"name\">" + packageName + "</span>\n"
				+ "<div>Current Version</div><span itemprop=\"softwareVersion\"> " + version + " </span>\n"
				+ "</div></body></html>\n").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}
}
