package tv.getsee.mobilf.ads.statistics;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import catalog.CatalogStandIn;
import tv.getsee.mobilf.BuildConstants;
import tv.getsee.mobilf.Start;

import static org.junit.Assert.assertEquals;

/**
 * Ads statistics reach the catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsStatisticsControllerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void statisticsReachTheCatalog() throws Exception {
        File media = temp.newFolder();
        CatalogStandIn catalog = CatalogStandIn.start(URI.create(BuildConstants.CatalogServletHost).getPort(), media);
        Start h = Start.launch();
        try {
            AdsStatisticsController.setDeviceUUID("device-1");
            AdsStatisticsController.setUserId(5L);
            AdsStatisticsController.sendAdsStatistics(4, 2, AdsStatisticsEnum.SHOW_DONE);
            // The result of until is not asserted; a timeout shows up as the assertEquals below
            // failing on an empty list.
            h.until(30000, () -> !catalog.statistics().isEmpty());
            // Provider 4 and location 2 pass straight through, and SHOW_DONE travels as
            // stat_param=11.
            assertEquals(Collections.singletonList("provider_id=4&stat_param=11&location=2&device_uuid=device-1&user_id=5"),
                    catalog.statistics());
        } finally {
            h.close();
            catalog.stop();
        }
    }
}
