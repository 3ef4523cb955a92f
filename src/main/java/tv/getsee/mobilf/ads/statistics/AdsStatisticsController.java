/*
 * Reports one ad event to the catalog servlet as a fire-and-forget GET request whose query carries
 * the provider, event code, position, device UUID and user id. The UUID and user id come from
 * static fields that the setters must fill beforehand; until then they are sent as the text
 * "null". Each call starts its own thread, so the caller never waits, and failures are only
 * logged.
 */
package tv.getsee.mobilf.ads.statistics;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.BuildConstants;

public class AdsStatisticsController {

	public static final Logger log = LoggerFactory.getLogger(AdsStatisticsController.class);
	public static final String ServletStatisticsAdsPath = "/m/statistics/ads";

	private static String deviceUUID = null;
	private static Long userId = null;

	public static void setDeviceUUID(String uuid) {
		deviceUUID = uuid;
	}

	public static void setUserId(Long id) {
		userId = id;
	}

	public static void sendAdsStatistics(final int providerId, final int position, final AdsStatisticsEnum statParam) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					// Values are joined as they are; String.valueOf on a null userId yields
					// "null", as does concatenating a null deviceUUID.
					String params = "?provider_id=" + providerId + "&stat_param=" + statParam.code + "&location=" + position + "&device_uuid=" + deviceUUID + "&user_id=" + String.valueOf(userId);
					log.info("Sending statistics to {}", BuildConstants.CatalogServletHost + ServletStatisticsAdsPath + params);
					URL url = new URL(BuildConstants.CatalogServletHost + ServletStatisticsAdsPath + params);
					con = (HttpURLConnection) url.openConnection();
					con.setDoOutput(true);
					con.setRequestMethod("GET");
					// Opening and at once closing the response stream is what sends the request;
					// the body is never read.
					con.getInputStream().close();
				} catch (Exception e) {
					log.debug("Failed to send banner statistics to servlet {}", e);
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
	}
}
