/*
 * Checks two things Sme does with each message: the region it assigns from the region_masks table,
 * and the rows it writes to smppstats. The region tests refill region_masks, clear RegionManager's
 * static instance and then start Sme with RegionProcessor, whose replies carry the region back.
 * The statistics test reads the table, drops it, and then expects the next message to land in the
 * failed-records file.
 */
package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsmpp.bean.AbstractSmCommand;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.provider.ValueSource;

import ru.galrania.smpp.util.DBConnectionManager;
import ru.galrania.smpp.util.RegionManager;
import ru.galrania.smpp.util.Utils;

class RegionAndStatisticsTest {

	/** Answers each request with the region that SmeEngine gave it. */
	public static class RegionProcessor implements RequestProcessor {
		public void init(String serviceId, Properties props) {
		}

		public void init(String serviceId, String configFile) {
		}

		public String getName() {
			return "region";
		}

		/**
		 * Swaps source and destination so the reply goes back to the sender while keeping the
		 * cloned id; the body reports the region SmeEngine set on the request.
		 */
		public Response process(MessageData request) {
			final MessageData reply = Utils.cloneMessageData(request);
			reply.setSourceAddress(request.getDestinationAddress());
			reply.setDestinationAddress(request.getSourceAddress());
			reply.setMessageString("region " + request.getRegion());
			return new Response(0, new MessageData[] {reply});
		}
	}

	/** Sme on the given region mode and masks (region id, mask), answering with each request's region. */
	private static SmeHarness regions(String mode, Object... masks) throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement(); PreparedStatement insert = c.prepareStatement("insert into region_masks values (?, ?)")) {
			// Clearing the table first means each call sees only its own masks, whatever an
			// earlier test left behind.
			s.execute("delete from region_masks");
			for (int i = 0; i < masks.length; i += 2) {
				insert.setObject(1, masks[i]);
				insert.setObject(2, masks[i + 1]);
				insert.executeUpdate();
			}
		}
		final Field instance = RegionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Setting the static field to null makes the next Sme build its own RegionManager instead
		// of reusing one made by an earlier test.
		instance.set(null, null);
		final SmeHarness h = new SmeHarness();
		h.start("region.manager.enabled=true", mode,
				"request.processor.region=ru.galrania.smpp.RegionAndStatisticsTest$RegionProcessor",
				"request.processor.region.masks=.*");
		return h;
	}

	/** Shorter masks first in the table, so a first match would not be the longest. */
	@ParameterizedTest
	@ValueSource(strings = {"region.manager.cache.enabled=false", "region.manager.cache.enabled=true",
			"region.manager.init.masks=true"})
	void eachRequestCarriesTheRegionOfTheLongestMask(String mode) throws Exception {
		// Worked cases: 79121111111 matches only 7912, giving region 1; +79123456789 is expected
		// to get region 2 from 791234 rather than region 1 from 7912; 79131234567 matches 7913,
		// giving region 3; 79991234567 matches no mask and gets region 0.
		final SmeHarness h = regions(mode, 1, "7912", 2, "791234", 3, "7913");
		final List<String> regions = new ArrayList<String>();
		for (String abonent : new String[] {"79121111111", "+79123456789", "79131234567", "79991234567"}) {
			h.deliver(abonent + " 5555 where");
			regions.add(SmeHarness.text(h.next(5000)));
		}
		assertEquals(List.of("region 1", "region 2", "region 3", "region 0"), regions);
		h.smsc.stop();
	}

	/** Twenty requests at once on a fresh cache: the engine's workers make the first lookups together. */
	@Test
	void parallelFirstLookupsOnAFreshCacheAllGetTheLongestMask() throws Exception {
		final SmeHarness h = regions("region.manager.cache.enabled=true", 1, "7", 2, "79", 3, "7912", 4, "791234", 5, "8");
		final String[] abonents = {"79123456789", "79121111111", "79555555524", "71111111111", "81111111111"};
		final int[] ids = {4, 3, 2, 1, 5};
		final List<String> expected = new ArrayList<String>(), regions = new ArrayList<String>();
		// Twenty threads deliver at the same moment, so the first lookups overlap on the fresh
		// cache.
		final ExecutorService smes = Executors.newFixedThreadPool(20);
		for (int i = 0; i < 20; i++) {
			final String abonent = abonents[i % 5];
			smes.submit(() -> h.deliver(abonent + " 5555 where"));
			// Each abonent's expected id is its longest mask: 79123456789 gives 4, 79121111111
			// gives 3, 79555555524 gives 2, 71111111111 gives 1 and 81111111111 gives 5.
			expected.add(abonent + " region " + ids[i % 5]);
		}
		smes.shutdown();
		for (AbstractSmCommand reply : h.collect(5000))
			regions.add(reply.getDestAddress() + " " + SmeHarness.text(reply));
		// Replies arrive in no set order, so both lists are sorted and then compared as wholes.
		Collections.sort(expected);
		Collections.sort(regions);
		assertEquals(expected, regions);
		h.smsc.stop();
	}

	@Test
	void eachMessageInAndOutIsARowAndAFailedRowGoesToTheFile() throws Exception {
		final File failed = new File(Files.createTempDirectory("stats").toFile(), "failed.lst");
		final SmeHarness h = new SmeHarness();
		h.start("default.stats.collector.connection=stats", "default.stats.collector.failed.records.file=" + failed,
				"default.request.processor.message=pong");
		h.deliver("79001234567 5555 ping");
		h.next(5000);
		final List<String> rows = new ArrayList<String>();
		try (Connection c = DBConnectionManager.getInstance().getConnection("stats"); Statement s = c.createStatement()) {
			// The half-second pause gives the collector time to write both rows before the query
			// runs.
			Thread.sleep(500);
			final ResultSet r = s.executeQuery("select direction, abonentaddr, sourceaddr, message, conn_name from smppstats order by tm");
			while (r.next())
				rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3) + " " + r.getString(4) + " " + r.getString(5));
			assertEquals(List.of("I 79001234567 5555 ping smsc1", "O 79001234567 5555 pong smsc1"), rows);
			// Dropping the table makes the next writes fail, which the lines read below expect to
			// find in the failed file.
			s.execute("drop table smppstats");
		}
		h.deliver("79001234567 5555 again");
		assertEquals("pong", SmeHarness.text(h.next(5000)));
		Thread.sleep(500);
		final List<String> lines = Files.readAllLines(failed.toPath());
		assertEquals(2, lines.size());
		// Only the text from the abonent on is compared, since the line begins with fields the
		// test does not fix; it shows that the incoming message was recorded in the file.
		assertEquals(",79001234567,5555,smsc1,I,again", lines.get(0).substring(lines.get(0).indexOf(",79")));
		h.smsc.stop();
	}
}
