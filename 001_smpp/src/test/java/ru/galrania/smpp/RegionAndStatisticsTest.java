package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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

		public void init(String serviceId, String rdbName) {
		}

		public String getName() {
			return "region";
		}

		public Response process(MessageData request) {
			final MessageData reply = Utils.cloneMessageData(request);
			reply.setSourceAddress(request.getDestinationAddress());
			reply.setDestinationAddress(request.getSourceAddress());
			reply.setMessageString("region " + request.getRegion());
			return new Response(0, new MessageData[] {reply});
		}
	}

	/** Shorter masks first in the table, so a first match would not be the longest. */
	@ParameterizedTest
	@ValueSource(strings = {"region.manager.cache.enabled=false", "region.manager.cache.enabled=true",
			"region.manager.init.masks=true"})
	void eachRequestCarriesTheRegionOfTheLongestMask(String mode) throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement()) {
			s.execute("delete from region_masks");
			s.execute("insert into region_masks values (1, '7912')");
			s.execute("insert into region_masks values (2, '791234')");
			s.execute("insert into region_masks values (3, '7913')");
		}
		final Field instance = RegionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		final SmeHarness h = new SmeHarness();
		h.start("region.manager.enabled=true", mode,
				"request.processor.region=ru.galrania.smpp.RegionAndStatisticsTest$RegionProcessor",
				"request.processor.region.masks=.*");
		final List<String> regions = new ArrayList<String>();
		for (String abonent : new String[] {"79121111111", "+79123456789", "79131234567", "79991234567"}) {
			h.deliver(abonent + " 5555 where");
			regions.add(SmeHarness.text(h.next(5000)));
		}
		assertEquals(List.of("region 1", "region 2", "region 3", "region 0"), regions);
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
			Thread.sleep(500);
			final ResultSet r = s.executeQuery("select direction, abonentaddr, sourceaddr, message, conn_name from smppstats order by tm");
			while (r.next())
				rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3) + " " + r.getString(4) + " " + r.getString(5));
			assertEquals(List.of("I 79001234567 5555 ping smsc1", "O 79001234567 5555 pong smsc1"), rows);
			s.execute("drop table smppstats");
		}
		h.deliver("79001234567 5555 again");
		h.next(5000);
		Thread.sleep(500);
		final List<String> lines = Files.readAllLines(failed.toPath());
		assertEquals(2, lines.size());
		assertEquals(",79001234567,5555,smsc1,I,again", lines.get(0).substring(lines.get(0).indexOf(",79")));
		h.smsc.stop();
	}
}
