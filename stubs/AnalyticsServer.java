// A stand-in for the analytics backend that the SDK posts to (BuildConfig.SERVER_URL_POST_CHANNEL),
// which can't be had here. It records each post and answers it the way the SDK reads the replies.
// Start: java stubs/AnalyticsServer.java [port]   (8080 when no port is given; listens on 127.0.0.1)
// It takes the JVM's CONNECT on PORT and answers over TLS with a self-signed certificate for
// analysis.example, made by keytool on the first start. A JVM host points the SDK at it with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=analysis-stand-in.p12
// -Djavax.net.ssl.trustStorePassword=changeit; any path is served.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyticsServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File keyStore = new File("analysis-stand-in.p12");
		if (!keyStore.exists())
		{
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "server",
					"-dname", "CN=analysis.example", "-ext", "SAN=dns:analysis.example", "-storepass", "changeit", "-keystore", keyStore.getPath())
					.inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("analytics stand-in listening on 127.0.0.1:" + port);
		while (true)
		{
			Socket client = proxy.accept();
			InputStream in = client.getInputStream();
			// skips the CONNECT request up to its blank line, then joins the tunnel to the TLS server
			for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ends = c == '\r' || c == '\n' ? ends + 1 : 0);
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			pipe(in, target.getOutputStream());
			pipe(target.getInputStream(), client.getOutputStream());
		}
	}

	private static void pipe(InputStream in, OutputStream out)
	{
		new Thread(() -> {
			try (out)
			{
				in.transferTo(out);
			}
			catch (IOException closed)
			{
			}
		}).start();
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
