/*
 * These tests run the news banner client against a local news server whose JSON data and PNG files
 * live in a temporary folder. `setUp` registers two addresses, then connects and waits until the
 * banners are ready. Address 10 is a bottom strip that flips through image banners; address 20 is
 * a full-screen web view showing one HTML banner. The tests then check showing, hiding and sliding
 * the strip, the URLs opened on clicks, and how the impression log is saved at session end and
 * sent by the next connect. `GvNews` state is static, so `setUp` also resets what a previous test
 * left shown.
 */
package com.rentevo.lib.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.lib.views.GvViewController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NewsServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class GvNewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private NewsServer news;
	private File data;
	private GunnerActivity game;

	/**
	 * Builds one banner entry in JSON; its id also sets its response code and its log path under
	 * /log/.
	 */
	private static String banner(String id, int priority, String url) {
		return "{\"BANNER_ID\":\"" + id + "\",\"PUSH_RESPONSE_CD\":\"p" + id + "\",\"LOG_URL\":\"/log/" + id
				+ "\",\"URL\":\"" + url + "\",\"PRIORITY\":" + priority + ",\"DISPLAY_VOLUME\":3}";
	}

	private void writeData(String imageBanners) throws Exception {
		// Address 10 takes the image banners passed in, and address 20 always has the single HTML
		// banner 201. A test can rewrite this file before reconnecting to change what the server
		// sends.
		Files.writeString(data.toPath(), "{\"BANNER_ADDR_ID\":[\"10\",\"20\"],"
				+ "\"10\":{\"AUTO_ROLLING\":5,\"REDISPLAY_RATE\":60,\"BANNER_TYPE\":\"2\",\"LAST_UPDATE\":1,\"BANNERS\":[" + imageBanners + "]},"
				+ "\"20\":{\"AUTO_ROLLING\":0,\"REDISPLAY_RATE\":60,\"BANNER_TYPE\":\"1\",\"LAST_UPDATE\":1,\"BANNERS\":["
				+ banner("201", 1, "/files/201.html?a=1") + "]}}");
	}

	private void connect() {
		// Counting connects beforehand lets the wait require a new request, not one that an
		// earlier connect made.
		int before = news.connects().size();
		GvNews.connect(game, "g1", "u1", "p1", GvNews.NEWS_ANDROID);
		assertTrue(Host.idleUntil(() -> news.connects().size() > before && GvNews.readyToDisplay, 10000));
	}

	@Before
	public void setUp() throws Exception {
		Host.startServers(tmp.newFile("list.txt"));
		data = tmp.newFile("news.json");
		for (String id : new String[] {"101", "102"})
			ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile(id + ".png"));
		writeData(banner("101", 1, "/files/101.png") + "," + banner("102", 2, "/files/102.png"));
		news = NewsServer.start(data);
		// The news client reads this property for its endpoint, so it must be set before the first
		// connect.
		System.setProperty("rentevo.news.url", "http://127.0.0.1:" + news.port() + "/news");
		game = Host.startGame(Host.launch());
		GvNews.addNewsBannerAddressId(game, 10, GvViewController.NEWS_POS_BOTTOMUP, GvNews.NEWS_TYPE_NORMAL);
		GvNews.addNewsBannerAddressId(game, 20, GvViewController.NEWS_POS_FULL, GvNews.NEWS_TYPE_FULL);
		GvNews.hideNewsBanner(10); // forgets the address a previous test showed (statics outlive a test)
		connect();
	}

	@After
	public void tearDown() {
		news.close();
		Host.stopServers();
	}

	private static View v(int id) {
		return GvViewController.shared().getView(id);
	}

	private static WebView web() {
		// The web view sits three container levels inside address 20's view.
		return (WebView) ((ViewGroup) ((ViewGroup) ((ViewGroup) v(20)).getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	private void show() {
		GvNews.showNewsBanner(10);
		GvNews.showNewsBanner(20);
		// 100 ms of main-looper time lets the posted show work run.
		run(100);
	}

	private static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int stripMargin() {
		// The strip slides by changing its bottom margin: 0 when it is open, negative when it is
		// tucked away.
		return ((FrameLayout.LayoutParams) v(10).getLayoutParams()).bottomMargin;
	}

	@Test
	public void connectLoadsBothAddresses() {
		// `NEWS_ANDROID` is sent as `OS_TYPE` "1" along with the game id, user id and password.
		assertEquals(Map.of("GAME_ID", "g1", "USER_ID", "u1", "USER_PW", "p1", "OS_TYPE", "1"), news.connects().get(0));
		assertEquals(2, GvBannerManager.shared().getGvBannerAddress("10").bannerIdString.length);
		assertEquals("201", GvBannerManager.shared().getGvBannerAddress("20").bannerIdString[0]);
		assertTrue(GvNewsDataManager.shared().isPngExist("101") && GvNewsDataManager.shared().isPngExist("102"));
	}

	@Test
	public void showNewsBannerShowsStripAndFullBanner() {
		show();
		assertEquals(View.VISIBLE, v(10).getVisibility());
		assertEquals(View.VISIBLE, v(20).getVisibility());
		// The flipper holds one image view per banner at address 10.
		ViewFlipper flipper = v(10).findViewById(565);
		assertEquals(2, flipper.getChildCount());
		assertNotNull(((ImageView) flipper.getChildAt(0)).getDrawable());
		assertEquals(0, stripMargin());
		assertEquals("http://127.0.0.1:" + news.port() + "/files/201.html?a=1", shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void closeThenTabOpensAndClosesStrip() {
		show();
		ViewGroup strip = (ViewGroup) v(10);
		View tab = strip.findViewById(GvViewController.NEWS_TEXT_IMAGE);
		// The close button is the last child, added after the banners.
		View close = strip.getChildAt(strip.getChildCount() - 1); // the X, brought over the banners
		assertTrue(close instanceof Button);
		assertEquals(View.INVISIBLE, tab.getVisibility());
		for (int i = 0; i < 2; i++) {
			(i == 0 ? close : tab).performClick();
			run(1300);
			assertEquals(View.VISIBLE, tab.getVisibility());
			assertEquals(-(int) (120 * game.getResources().getDisplayMetrics().density), stripMargin());
			tab.performClick();
			run(100);
			assertEquals(0, stripMargin());
			assertEquals(View.INVISIBLE, tab.getVisibility());
		}
	}

	@Test
	public void bannerClickOpensLogUrlWithClickParams() {
		show();
		((ViewFlipper) v(10).findViewById(565)).getCurrentView().performClick();
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The banner's relative log path is resolved against the server, with game, user, OS and
		// banner ids added as query parameters.
		assertEquals("http://127.0.0.1:" + news.port() + "/log/101?GAME_ID=g1&USER_ID=u1&OS_TYPE=1&BANNER_ID=101",
				open.getDataString());
		// A link inside the HTML banner is handled by opening it outside the web view. Its own
		// query is kept and BANNER_ID is appended first.
		assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "http://127.0.0.1/go?b=1"));
		assertEquals("http://127.0.0.1/go?b=1&BANNER_ID=201&GAME_ID=g1&USER_ID=u1&OS_TYPE=1",
				shadowOf(game).getNextStartedActivity().getDataString());
		run(100);
		// Following the link also hides the full-screen banner.
		assertEquals(View.INVISIBLE, v(20).getVisibility());
	}

	@Test
	public void hideAndHideAllHideBanners() {
		show();
		ViewFlipper flipper = v(10).findViewById(565);
		GvNews.hideNewsBanner(10);
		run(100);
		assertEquals(View.INVISIBLE, v(10).getVisibility());
		assertEquals(View.VISIBLE, v(20).getVisibility());
		GvNews.showNewsBanner(10);
		assertEquals(2, flipper.getChildCount()); // shown again: the same two banners, not four
		GvNews.hideAllNewsBanners();
		run(100);
		assertEquals(View.INVISIBLE, v(10).getVisibility());
		assertEquals(View.INVISIBLE, v(20).getVisibility());
	}

	@Test
	public void endSessionLogIsSentByNextConnect() throws Exception {
		show();
		for (int i = 0; i < 3; i++) {
			shadowOf(web()).getWebViewClient().onPageFinished(web(), web().getUrl()); // the page shown: one impression
			// Ends the session after the first impression only, so the saved log holds 201:1 and
			// the two later impressions leave it unchanged.
			if (i == 0)
				GvNews.endSession();
		}
		String log = GvNewsDataManager.shared().loadStringData("totalImpressions");
		assertEquals("101:0|102:0|201:1|", log);
		GvNews.endSession(); // an unsent log is kept
		assertEquals(log, GvNewsDataManager.shared().loadStringData("totalImpressions"));
		// Banner 102 is dropped from the data, so the next connect should remove its image.
		writeData(banner("101", 1, "/files/101.png"));
		connect();
		// The second connect sends the saved log as `IMPRESSION_LOG`, after which the stored copy
		// is cleared.
		assertEquals(log, news.connects().get(1).get("IMPRESSION_LOG"));
		assertNull(GvNewsDataManager.shared().loadStringData("totalImpressions"));
		assertFalse(GvNewsDataManager.shared().isPngExist("102"));
		assertTrue(GvNewsDataManager.shared().isPngExist("101"));
	}
}
