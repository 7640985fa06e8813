/*
 * Builds the request URLs for the ad endpoints as strings, each method using its own UrlBuilder,
 * so no state is shared between calls. Three of the methods target the configured ad API host and
 * port, with path segments in a fixed order: a configured endpoint segment, one URL-encoded value,
 * the SDK version and the platform. getAdLoadUrl instead starts from a host the caller supplies
 * and adds only query parameters.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.helpers;

import java.net.URLEncoder;
import java.util.Map;

import config.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.exception.AdRequestException;
import util.StringUtils;
import url.UrlBuilder;

public class RakutenAdAPIURLFactory {


    /**
     * Adds the path segments first, in the order they become segments. It then always adds size,
     * plus signin taken from the current user's sign-in state at call time, before any optional
     * parameters.
     */
    public static String getAdInfoURL(String banner, String size, String adLocationId, String adId, String lat, String lng)
           throws AdRequestException {
        UrlBuilder urlBuilder = new UrlBuilder();

        urlBuilder.setHost(ConfigManager.getInstance().getProperty("rewardadapihost"))
                .setPort(ConfigManager.getInstance().getProperty("rewardadapiport"))
                .addPath(ConfigManager.getInstance().getProperty("rewardsdkadsdkinfov2"))
                .addPath(URLEncoder.encode(banner))
                .addPath(RakutenReward.getInstance().getVersion())
                .addPath(ConfigManager.getInstance().getProperty("rewardadsdkplatform"))
                .addParameter("size", size)
                .addParameter("signin", String.valueOf(RakutenReward.getInstance().getUser().isSignin()))

        ;

        // locationId, latitude and longitude are checked only for null, so an empty string still
        // adds an empty parameter. adId is also skipped when empty.
        if (adLocationId != null)
            urlBuilder.addParameter("locationId", adLocationId);
        if (adId != null && !adId.isEmpty())
            urlBuilder.addParameter("adId", adId);
        if (lat != null)
            urlBuilder.addParameter("latitude", lat);
        if (lng != null)
        urlBuilder.addParameter("longitude", lng);

        return urlBuilder.build();
    }

    /**
     * Each value is passed through URLEncoder before it reaches addParameter. appcode is added
     * whenever adCode is non-null, even if it is empty. rewardsdkuser is added only when isAdFor
     * is true, so its value is always "true".
     */
    public static String getAdLoadUrl(String baseUrl, String adCode, String locationId, String adId, boolean isAdFor,
            String subcode, Map<String, String> categoryParameters) throws AdRequestException {

        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.setHost(baseUrl);

        if(adCode!=null)
            urlBuilder.addParameter("appcode", URLEncoder.encode(StringUtils.formatAppCode(adCode)));
        if(!StringUtils.isEmpty(locationId))
            urlBuilder.addParameter("adid", URLEncoder.encode(locationId));
        if(!StringUtils.isEmpty(adId))
            urlBuilder.addParameter("locationid", URLEncoder.encode(adId));
        if(isAdFor)
            urlBuilder.addParameter("rewardsdkuser",  URLEncoder.encode(String.valueOf(isAdFor)));
        if(!StringUtils.isEmpty(subcode))
            urlBuilder.addParameter("searchword",  URLEncoder.encode(StringUtils.formatSearchWord(subcode)));

        // Category entries are appended in the map's iteration order. Only the values are encoded,
        // and the keys are used exactly as given.
        if(categoryParameters != null){
            for(String key: categoryParameters.keySet()){
                urlBuilder.addParameter(key, URLEncoder.encode(categoryParameters.get(key)));
            }
        }

        return urlBuilder.build();
    }


    /**
     * Encoding the whole click URL keeps its slashes from splitting it into extra path segments.
     * It therefore travels as one segment between the endpoint and the SDK version.
     */
    public static String getClickAPIURL(String clickUrl) throws AdRequestException {

        return new UrlBuilder()
                .setHost(ConfigManager.getInstance().getProperty("rewardadapihost"))
                .setPort(ConfigManager.getInstance().getProperty("rewardadapiport"))
                .addPath(ConfigManager.getInstance().getProperty("rewardsdkadsdkclick"))
                .addPath(URLEncoder.encode(clickUrl))
                .addPath(RakutenReward.getInstance().getVersion())
                .addPath(ConfigManager.getInstance().getProperty("rewardadsdkplatform"))
                .build();
    }

    /**
     * Uses the same layout as the click URL, with the impression endpoint segment in place of the
     * click one.
     */
    public static String getImpressionAPIURL(String impressionURL) throws AdRequestException {
        return new UrlBuilder()
                .setHost(ConfigManager.getInstance().getProperty("rewardadapihost"))
                .setPort(ConfigManager.getInstance().getProperty("rewardadapiport"))
                .addPath(ConfigManager.getInstance().getProperty("rewardsdkadsdkimpression"))
                .addPath(URLEncoder.encode(impressionURL))
                .addPath(RakutenReward.getInstance().getVersion())
                .addPath(ConfigManager.getInstance().getProperty("rewardadsdkplatform"))
                .build();
    }

}
