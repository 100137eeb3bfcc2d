// A stand-in for the analytics backend that the SDK posts to (BuildConfig.SERVER_URL_POST_CHANNEL),
// which can't be had here. It records each post and answers it the way the SDK reads the replies.
// Start: java stubs/AnalyticsServer.java [port]   (8080 when no port is given; listens on 127.0.0.1)
// A JVM host points the SDK at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; any path is served.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String reply;
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				status = 405;
				reply = "POST only";
			}
			else
			{
				Map<String, String> fields = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
				reply = answer(fields);
				System.out.println(exchange.getRequestURI() + " " + fields + " -> " + reply);
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("analytics stand-in listening on 127.0.0.1:" + port);
	}

	private static String answer(Map<String, String> fields)
	{
		if (!fields.containsKey("client_id") || !fields.containsKey("pkg"))
		{
			return "1";
		}
		if (!fields.containsKey("referrer"))
		{
			return "0";
		}
		// The SDK posts the referrer already URL-decoded, so its pairs are split as they are.
		Map<String, String> referrer = fields(fields.get("referrer"), false);
		String ch;
		String subCh;
		if (referrer.containsKey("utm_source"))
		{
			ch = referrer.get("utm_source");
			subCh = referrer.getOrDefault("utm_campaign", "");
		}
		else if (referrer.containsKey("channel"))
		{
			ch = referrer.get("channel");
			subCh = referrer.getOrDefault("sub_ch", "");
		}
		else
		{
			return "{\"code\":1,\"msg\":\"unknown referrer\"}";
		}
		return "{\"code\":0,\"msg\":{\"ch\":" + quote(ch) + ",\"sub_ch\":" + quote(subCh) + "}}";
	}

	private static Map<String, String> fields(String text, boolean urlEncoded)
	{
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : text.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
			{
				fields.put(urlEncoded ? URLDecoder.decode(kv[0], StandardCharsets.UTF_8) : kv[0],
						urlEncoded ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : kv[1]);
			}
		}
		return fields;
	}

	private static String quote(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
