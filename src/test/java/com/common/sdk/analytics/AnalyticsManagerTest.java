/*
 * Drives AnalyticsManager through its public calls against a local HTTPS server and checks three
 * things: the posts it sends, the listener calls it makes and the keys it leaves in
 * ContentManager. setUp resets the SDK's statics, starts the server and a CONNECT tunnel, and
 * points the JVM's HTTPS proxy at the tunnel. tearDown stops Volley's queue, the server and the
 * tunnel. Replies are delivered on the main looper, so tests that post wait through waitFor, which
 * idles it, and read the store directly once done.
 */
package com.common.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.common.sdk.analytics.data.ContentManager;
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
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the SDK as a host app does. Posts go through the JVM's HTTPS proxy setting to a tunnel on
 * 127.0.0.1 and on to an HTTPS server that records their form fields and answers with
 * {@link #status} and {@link #reply}.
 * Conscrypt is off, as the JVM's own TLS can't start with it installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AnalyticsManagerTest
{
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads its
	 * size.
	 */
	private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Filled from the test thread only, either inside postChannelData itself or while waitFor
	 * idles the main looper.
	 */
	private final List<String> channels = new ArrayList<>();
	/**
	 * Records each callback as channel/sub channel, for example "facebook/cpc", so a test can
	 * compare the whole sequence as one string.
	 */
	private final AnalyticsManager.ChannelDataListener listener = data -> channels.add(data.getChannel() + "/" + data.getSubCh());
	/**
	 * Volatile because the test thread sets these and the server's handler thread reads them for
	 * every reply.
	 */
	private volatile int status = 200;
	private volatile String reply = "0";
	/**
	 * Built once for the class and shared by the server and by the JVM's default HTTPS socket
	 * factory.
	 */
	private static SSLContext tls;
	private HttpsServer server;
	private ServerSocket proxy;
	private Application app;

	/** A self-signed certificate for the server's host, made by the JDK's keytool, that the JVM trusts. */
	@BeforeClass
	public static void trustServerCertificate() throws Exception
	{
		// Kept under target so keytool runs only when the file is missing, and later runs reuse
		// it.
		File keyStore = new File("target/test-server.p12");
		char[] password = "changeit".toCharArray();
		if (!keyStore.exists())
		{
			// The certificate names the SDK's own host, so hostname checks pass even though the
			// tunnel leads to 127.0.0.1.
			String host = new URL(BuildConfig.SERVER_URL_POST_CHANNEL).getHost();
			// waitFor blocks until keytool exits, so the file exists before it is loaded below.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "server",
					"-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storepass", new String(password), "-keystore", keyStore.getPath())
					.inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as trust store, which makes the self-signed certificate
		// trusted.
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// HTTPS connections opened after this through HttpsURLConnection, Volley's included,
		// accept the server's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@Before
	public void setUp() throws Exception
	{
		// The SDK's statics outlive a test in Robolectric's sandbox; each test starts as a new install.
		ReflectionHelpers.setStaticField(ContentManager.class, "manager", null);
		// Each name must match an AnalyticsManager static. A renamed field makes ReflectionHelpers
		// throw, and every test then fails in setUp.
		for (String name : new String[]{"mContext", "queue", "Ch", "Sub_ch"})
		{
			ReflectionHelpers.setStaticField(AnalyticsManager.class, name, null);
		}
		// The numeric statics can't be null, so they go back to zero instead.
		clearCachedNumbers();
		// Port 0 takes a free port. The tunnel reads the real one from getAddress.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Splits the form body on '&', splits each pair at its first '=' only, and URL-decodes
		// both sides.
		server.createContext("/", exchange -> {
			Map<String, String> fields = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			// Recorded before the reply is sent, so once a client sees an answer its post is
			// already in the list.
			posts.add(fields);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// The status comes from the field, so a test that sets 500 makes every post fail.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Its own thread because accept blocks. Closing proxy in tearDown makes accept throw,
		// which ends the loop.
		new Thread(this::tunnel).start();
		// With these set, the JVM opens each HTTPS connection with a CONNECT to the tunnel instead
		// of going to the real host.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		app = RuntimeEnvironment.getApplication();
	}

	/** Answers each CONNECT from the JVM and joins its tunnel to the test server. */
	private void tunnel()
	{
		try
		{
			while (true)
			{
				// One client per CONNECT. The two pipe threads carry its traffic, so the loop goes
				// straight back to accept.
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				// skips the CONNECT request up to its blank line
				for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ends = c == '\r' || c == '\n' ? ends + 1 : 0);
				// The loop above stops after four CR or LF bytes in a row, the "\r\n\r\n" that
				// ends the headers, and any other byte resets the count. It reads one byte at a
				// time, so the TLS bytes that follow stay in the stream for the pipe.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// The host named in the CONNECT is ignored, and every tunnel goes to the test
				// server.
				Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				pipe(in, target.getOutputStream());
				pipe(target.getInputStream(), client.getOutputStream());
			}
		}
		catch (IOException closed)
		{
		}
	}

	/**
	 * Copies one direction until end of stream and then closes out, which passes the end on to the
	 * other side. Errors from sockets closed at teardown are dropped.
	 */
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

	@After
	public void tearDown() throws IOException
	{
		// Stopping the queue ends Volley's dispatcher threads, so they don't deliver into the next
		// test.
		RequestQueue queue = ReflectionHelpers.getStaticField(AnalyticsManager.class, "queue");
		if (queue != null)
		{
			queue.stop();
		}
		server.stop(0);
		proxy.close();
	}

	/**
	 * Zeroes these three cached statics with their own types, long, int and long. The launch test
	 * also calls this to make the SDK read its numbers from the store again, as a new process
	 * would.
	 */
	private static void clearCachedNumbers()
	{
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "FirstLaunchTime", 0L);
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "FirstInstallVersion", 0);
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "LaunchNumber", 0L);
	}

	/**
	 * The same singleton the SDK writes through, so tests read its keys directly.
	 */
	private ContentManager store()
	{
		return ContentManager.getManager(app);
	}

	/** Runs the main looper, where Volley delivers replies, until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Allows 10 seconds. Each round sleeps 20 ms to give Volley's network threads time, then
		// idles the main looper to run any delivered reply, which is about 500 rounds before
		// "timed out".
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent referrerIntent(String referrer)
	{
		// The SDK reacts to this action only. The precedence test checks that another action gets
		// no callback.
		return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
	}

	/**
	 * Two inits with a listener run it once, and the first init stores the SDK's version code.
	 */
	@Test
	public void initCallsListenerOnlyOnFirstInitOfInstall()
	{
		int[] calls = {0};
		AnalyticsManager.init(app, () -> calls[0]++);
		AnalyticsManager.init(app, () -> calls[0]++);
		assertEquals(1, calls[0]);
		assertEquals(BuildConfig.VERSION_CODE, store().getInt("key_sdk_version", 0));
	}

	@Test
	public void initWithoutListenerCountsAsFirstInit()
	{
		// An init without a listener still uses up the first init, so a listener passed later
		// isn't called.
		int[] calls = {0};
		AnalyticsManager.init(app);
		AnalyticsManager.init(app, () -> calls[0]++);
		assertEquals(0, calls[0]);
	}

	/**
	 * Trace: launch 1 at versionCode 7 sets the first launch time and first version 7. Launch 2 at
	 * versionCode 8 keeps 7. After the cache is cleared, launch 3 reads the store and counts on to
	 * 3, which shows the values persist and aren't only cached.
	 */
	@Test
	public void appLaunchKeepsFirstValuesAndCountsLaunches()
	{
		AnalyticsManager.init(app);
		// Changes the versionCode that the package manager reports for the host app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
		AnalyticsManager.onAppLaunch();
		long firstLaunch = AnalyticsManager.getFirstLaunchTime();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 8;
		AnalyticsManager.onAppLaunch();
		clearCachedNumbers(); // a new process reads the store
		AnalyticsManager.onAppLaunch();
		assertTrue(firstLaunch > 0);
		assertEquals(firstLaunch, AnalyticsManager.getFirstLaunchTime());
		assertEquals(7, AnalyticsManager.getFirstInstallVersion());
		assertEquals(3, AnalyticsManager.getLaunchNumber());
	}

	/**
	 * Trace: setData("partner", "", 123, 5, 9) then one launch. The empty sub channel is stored as
	 * "empty", the first values stay 123 and 5, and the launch count goes from 9 to 10.
	 */
	@Test
	public void setDataImportsValuesThatLaterLaunchesKeep()
	{
		AnalyticsManager.init(app);
		AnalyticsManager.setData("partner", "", 123L, 5, 9L);
		AnalyticsManager.onAppLaunch();
		assertEquals("empty", store().getString("key_sub_channel", null));
		assertEquals("partner", AnalyticsManager.getCh());
		assertEquals("empty", AnalyticsManager.getSubCh());
		assertEquals(123L, AnalyticsManager.getFirstLaunchTime());
		assertEquals(5, AnalyticsManager.getFirstInstallVersion());
		assertEquals(10L, AnalyticsManager.getLaunchNumber());
	}

	/**
	 * After the success flag is set, a second onUserActive and onServiceRestart on the same day
	 * send nothing. The 200 ms sleep gives any stray post time to arrive before the count is
	 * checked.
	 */
	@Test
	public void userActivePostsBaseDataOnceADay() throws Exception
	{
		AnalyticsManager.init(app);
		AnalyticsManager.setData("partner", "s1", 123L, 5, 9L);
		AnalyticsManager.onUserActive();
		waitFor(() -> store().getBoolean("base_post_success", false));
		AnalyticsManager.onUserActive();
		AnalyticsManager.onServiceRestart();
		Thread.sleep(200);
		assertEquals(1, posts.size());
		Map<String, String> post = posts.get(0);
		assertEquals("75", post.get("client_id"));
		assertEquals(BuildConfig.PKGNAME, post.get("pkg"));
		assertEquals("partner/s1/123/5/9", post.get("ch") + "/" + post.get("sub_ch") + "/" + post.get("first_launch_time")
				+ "/" + post.get("first_install_version") + "/" + post.get("launch_number"));
	}

	/**
	 * A reply other than "0" leaves base_post_success false and clears the posting flag, so
	 * onServiceRestart sends again. With "0" the second post succeeds, making 2 posts in all.
	 */
	@Test
	public void serviceRestartResendsAfterReplyThatIsNotZero() throws Exception
	{
		AnalyticsManager.init(app);
		reply = "1";
		AnalyticsManager.onUserActive();
		// Waits for the flag as well as the post, since the flag clears only after the reply is
		// handled.
		waitFor(() -> posts.size() == 1 && !store().getBoolean("is_base_posting_data", true));
		assertFalse(store().getBoolean("base_post_success", true));
		reply = "0";
		AnalyticsManager.onServiceRestart();
		waitFor(() -> store().getBoolean("base_post_success", false));
		assertEquals(2, posts.size());
	}

	/**
	 * The intent carries the referrer URL-encoded, and the post carries it decoded. The listener
	 * first gets the local facebook/cpc, then the server's facebook/spring, which also becomes the
	 * stored channel.
	 */
	@Test
	public void channelFromServerReplacesLocalChannel() throws Exception
	{
		AnalyticsManager.init(app);
		reply = "{\"code\":0,\"msg\":{\"ch\":\"facebook\",\"sub_ch\":\"spring\"}}";
		AnalyticsManager.postChannelData(referrerIntent("utm_source%3Dfb%26utm_medium%3Dcpc%26utm_campaign%3Dspring"), listener);
		waitFor(() -> channels.size() == 2);
		assertEquals("[facebook/cpc, facebook/spring]", channels.toString());
		assertEquals("utm_source=fb&utm_medium=cpc&utm_campaign=spring", posts.get(0).get("referrer"));
		assertEquals("facebook/spring", AnalyticsManager.getCh() + "/" + AnalyticsManager.getSubCh());
		assertFalse(store().getBoolean("key_is_posting_channel", true));
	}

	/**
	 * The server names the channel already set locally, so the listener is called only once.
	 */
	@Test
	public void sameChannelFromServerDoesNotCallListenerAgain() throws Exception
	{
		AnalyticsManager.init(app);
		reply = "{\"code\":0,\"msg\":{\"ch\":\"partner\",\"sub_ch\":\"s1\"}}";
		AnalyticsManager.postChannelData(referrerIntent("channel=partner&sub_ch=s1"), listener);
		waitFor(() -> !store().getBoolean("key_is_posting_channel", true));
		assertEquals("[partner/s1]", channels.toString());
	}

	/**
	 * A refused reply and a non-JSON reply each still end with one more post and the flag cleared,
	 * so the next referrer is sent. sent is captured before each call so the wait is for exactly
	 * one new post.
	 */
	@Test
	public void refusedOrUnreadableReplyStillLetsNextReferrerPost() throws Exception
	{
		AnalyticsManager.init(app);
		for (String answer : new String[]{"{\"code\":1}", "not json"})
		{
			reply = answer;
			int sent = posts.size();
			AnalyticsManager.postChannelData(referrerIntent("channel=partner"), listener);
			waitFor(() -> posts.size() == sent + 1 && !store().getBoolean("key_is_posting_channel", true));
		}
	}

	/**
	 * With a reply of code 1 the server changes nothing, so each call gives exactly one
	 * synchronous callback holding the local channel. By the cases, channel beats campaignid,
	 * campaignid beats pcampaignid, and pcampaignid beats utm_source. The assert message names the
	 * failing referrer.
	 */
	@Test
	public void localChannelFollowsReferrerPrecedence()
	{
		AnalyticsManager.init(app);
		reply = "{\"code\":1}";
		String[][] cases = {
				{"channel=partner&sub_ch=s1&campaignid=11&utm_source=fb&utm_medium=cpc", "partner/s1"},
				{"campaignid=11&pcampaignid=22", "lion_adw/11"},
				{"pcampaignid=22&utm_source=fb&utm_medium=cpc", "lion_adw/22"},
				{"network=g", "lion_adw/unknown"},
				{"utm_source=Google-Play&utm_medium=Organic", "gp_new/"},
				{"utm_source=fb&utm_medium=cpc", "facebook/cpc"},
				{"utm_source=fb&a=b=c&flag", "other_ads/"},
		};
		for (String[] c : cases)
		{
			channels.clear();
			AnalyticsManager.postChannelData(referrerIntent(c[0]), listener);
			assertEquals(c[0], "[" + c[1] + "]", channels.toString());
		}
		channels.clear();
		AnalyticsManager.postChannelData(new Intent("other").putExtra("referrer", "channel=x"), listener);
		assertEquals(0, channels.size());
	}

	/**
	 * Every attempt gets 500. Each loop round waits for the post and its scheduled retry, then
	 * moves the looper clock 5 seconds, which is enough to fire that retry. That gives 1 post plus
	 * 3 retries, then the flag clears, and a further advance and sleep show no fifth post.
	 */
	@Test
	public void channelPostRetriesThreeTimesThenClearsFlag() throws Exception
	{
		AnalyticsManager.init(app);
		status = 500;
		AnalyticsManager.postChannelData(referrerIntent("channel=partner"), listener);
		for (int attempt = 1; attempt <= 3; attempt++)
		{
			int expected = attempt;
			// the failed attempt's retry is scheduled on the main looper before the clock moves on
			waitFor(() -> posts.size() == expected && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		waitFor(() -> posts.size() == 4 && !store().getBoolean("key_is_posting_channel", true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(200);
		assertEquals(4, posts.size());
	}
}
