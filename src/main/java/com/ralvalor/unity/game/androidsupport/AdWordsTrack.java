/*
 * Turns the eCPM of each non-banner ad impression into running revenue totals and fires analytics
 * events when those totals cross fixed dollar thresholds. of_track_ad_show drops banners.
 * of_track_add_ad_revenue then snaps the eCPM to the midpoint of a price band, passes that value
 * to EcpmTrack, and calls of_add_ad_revenue_more once for each threshold from 0.1 to 2.0. Each
 * threshold keeps its own eCPM sum in a separate SharedPreferences file. When that sum divided by
 * 1000 reaches the threshold, the revenue goes to UnityFirebase and to the Adjust event mapped to
 * that threshold, and the sum restarts at zero.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdWordsTrack
{

    static class TrackEventData
    {
        public final String adjustEventName;

        TrackEventData(String name) {
            adjustEventName = name;
        }
    }

    /**
     * Keyed by the same float literals that of_track_add_ad_revenue passes as af_dis; lookup uses
     * Float.equals, so only an identical float value matches, and a threshold with no entry sends
     * no Adjust event.
     */
    static public Map<Float, TrackEventData> m_trackedEventData = new HashMap<Float, TrackEventData>();

    // Adjust event per revenue threshold (USD)
    static
    {
        m_trackedEventData.put(0.1f, new TrackEventData("EVENT_TOKEN_01"));
        m_trackedEventData.put(0.2f, new TrackEventData("EVENT_TOKEN_02"));
        m_trackedEventData.put(0.3f, new TrackEventData("EVENT_TOKEN_03"));
        m_trackedEventData.put(0.4f, new TrackEventData("EVENT_TOKEN_04"));
        m_trackedEventData.put(0.5f, new TrackEventData("EVENT_TOKEN_05"));
        m_trackedEventData.put(0.6f, new TrackEventData("EVENT_TOKEN_06"));
        m_trackedEventData.put(0.7f, new TrackEventData("EVENT_TOKEN_07"));
        m_trackedEventData.put(0.8f, new TrackEventData("EVENT_TOKEN_08"));
        m_trackedEventData.put(0.9f, new TrackEventData("EVENT_TOKEN_09"));
        m_trackedEventData.put(1.0f, new TrackEventData("EVENT_TOKEN_10"));
        m_trackedEventData.put(1.2f, new TrackEventData("EVENT_TOKEN_11"));
        m_trackedEventData.put(1.4f, new TrackEventData("EVENT_TOKEN_12"));
        m_trackedEventData.put(1.6f, new TrackEventData("EVENT_TOKEN_13"));
        m_trackedEventData.put(1.8f, new TrackEventData("EVENT_TOKEN_14"));
        m_trackedEventData.put(2.0f, new TrackEventData("EVENT_TOKEN_15"));
    }

    private final AndroidWithUnity m_androidWithUnity;
    private final EcpmTrack        m_ecpmTrack;

    public AdWordsTrack(AndroidWithUnity androidWithUnity, EcpmTrack ecpmTrack)
    {
        m_androidWithUnity = androidWithUnity;
        m_ecpmTrack = ecpmTrack;

        // The bands must exist before any impression is tracked, because of_get_price_div returns
        // 0 when no band matches and the revenue totals would then never grow.
        of_init_price_div_data();
    }

    ArrayList<PubDataAdPriceDiv> list_price_div = new ArrayList<>();

    private void of_init_price_div_data()
    {
        list_price_div.clear();

        // The bands, in order: [100, 100000) maps to 100; unit-wide bands from 1 to 100 map to
        // their midpoints; then tenth-wide bands from 0.1 to 1 and hundredth-wide bands from 0.01
        // to 0.1; and [0, 0.01) maps to 0.005.
        list_price_div.add(new PubDataAdPriceDiv(100.0f, 100000.0f, 100.0f));

        float delt = 1;
        // Stopping half a step below the end keeps float drift in cur from adding an extra band
        // past the range; here cur runs from 1 to 99, so an eCPM of 2.37 falls in [2, 3) and
        // becomes 2.5.
        for (float cur = 1.0f; cur < (100.0f - delt / 2); cur += delt)
        {
            list_price_div.add(new PubDataAdPriceDiv(cur, cur + delt, cur + delt / 2));
        }

        delt = 0.1f;
        for (float cur = 0.1f; cur < (1.0f - delt / 2); cur += delt)
        {
            list_price_div.add(new PubDataAdPriceDiv(cur, cur + delt, cur + delt / 2));
        }

        delt = 0.01f;
        for (float cur = 0.01f; cur < (0.1 - delt / 2); cur += delt)
        {
            list_price_div.add(new PubDataAdPriceDiv(cur, cur + delt, cur + delt / 2));
        }

        list_price_div.add(new PubDataAdPriceDiv(0.0f, 0.01f, 0.005f));
    }

    /**
     * Scans the list for the first band with begin <= ecpm < end; a negative eCPM, NaN, or a value
     * of 100000 or more matches no band and yields 0.
     */
    private float of_get_price_div(float ecpm)
    {
        for (int i = 0; i < list_price_div.size(); i++)
        {
            final PubDataAdPriceDiv one_div      = list_price_div.get(i);
            final float             price_begin  = one_div.price_begin;
            final float             price_end    = one_div.price_end;
            final float             price_divide = one_div.price_mid;

            if (ecpm >= price_begin && ecpm < price_end)
            {
                return price_divide;
            }
        }

        return 0.0f;
    }

    private void of_add_ad_revenue_more(float af_ecpm, float af_ecpm_div, float af_dis)
    {
        try
        {
            // The threshold counted in tenths names both the Firebase event and the preferences
            // file; a threshold of 0.1 gives index 1, the name "001" and the file
            // pub_ad_ecpm_save_1.
            int cur_index = (int) (af_dis / 0.1f);

            final String name_event_price = String.format(Locale.US, "%03d", cur_index);

            Log.d("XXXXX", "XXXXX of_add_ad_revenue_more " + af_ecpm + " af_dis = " + af_dis + " ");

            // A band value of zero means the eCPM matched no band, so nothing is added or saved
            // for this threshold.
            if (af_ecpm_div <= 0.000001f)
            {
                Log.d("XXXXX", "XXXXX of_add_ad_revenue_more " + af_ecpm + " af_dis = " + af_dis + " " + " zero ecpm ");
                return;
            }

            Log.d("XXXXX", "XXXXX of_add_ad_revenue_more " + af_ecpm + " af_dis = " + af_dis + " " + " goon " + af_ecpm_div);

            SharedPreferences sp = m_androidWithUnity.getActivity().getSharedPreferences("pub_ad_ecpm_save_" + cur_index, Context.MODE_PRIVATE);//获取一个SharedPreferences类的文件
            float total_ecpm = sp.getFloat("total_ecpm", 0.0f);
            total_ecpm = total_ecpm + af_ecpm_div;

            Log.d("XXXXX", "XXXXX of_add_ad_revenue_more " + cur_index + " total ecpm = " + total_ecpm);


            // eCPM is a price per thousand impressions, so the sum divided by 1000 is revenue;
            // with a steady band value of 2.5, the 0.1 threshold's sum reaches 100 after 40 shows,
            // and a revenue of 0.1 meets the threshold.
            float         total_revenue = total_ecpm / 1000.0f;
            if (total_revenue >= af_dis)
            {


                UnityFirebase.getInstance().logTotalAdsRevenue(name_event_price, total_revenue, "USD");

                // The whole sum is reported and then cleared, so any amount past the threshold
                // does not carry over into the next round.
                total_ecpm = 0.0f;
                try
                {
                    TrackEventData eventData = AdWordsTrack.m_trackedEventData.get(af_dis);
                    if(eventData != null)
                    {
                        if (!eventData.adjustEventName.isEmpty())
                        {
                            Log.d("XXXXX", "XXXXX of_add_ad_revenue  adjust = " + eventData.adjustEventName);
                            Adjust.trackEvent(new AdjustEvent(eventData.adjustEventName));
                        }
                    }
                } catch (Exception ex) {
                }
            }

            // Written on every call, whether the sum grew or was reset; commit writes
            // synchronously.
            SharedPreferences.Editor editor = sp.edit();//获取编辑器
            editor.putFloat("total_ecpm", total_ecpm);
            editor.commit();//提交

        }
        catch (Exception ex)
        {
            Log.d("XXXXX", "XXXXX of_add_ad_revenue  error =  " + ex.toString());

        }
    }

    private void of_track_add_ad_revenue(float af_ecpm)
    {

        float af_ecpm_div = of_get_price_div(af_ecpm);


        // EcpmTrack receives the band value even when it is 0.
        m_ecpmTrack.track(af_ecpm_div);

        Log.d("XXXXX", "XXXXX of_add_ad_revenue  af_ecpm:" + af_ecpm + " af_ecpm_div:" + af_ecpm_div);


        try
        {
            // Each threshold has its own counter, so one impression can fire several thresholds at
            // once; these values match the keys of m_trackedEventData.
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.1f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.2f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.3f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.4f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.5f);

            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.6f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.7f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.8f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 0.9f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 1.0f);

            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 1.2f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 1.4f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 1.6f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 1.8f);
            of_add_ad_revenue_more(af_ecpm, af_ecpm_div, 2.0f);


        }
        catch (Exception ex)
        {

            Log.d("XXXXX", "XXXXX of_add_ad_revenue  error =  " + ex.toString());
        }

    }

    public class PubDataAdPriceDiv
    {
        float price_begin = 0;
        float price_end   = 0;
        float price_mid   = 0;

        public PubDataAdPriceDiv(float price_begin, float price_end, float price_mid)
        {
            this.price_begin = price_begin;
            this.price_end = price_end;
            this.price_mid = price_mid;
        }
    }

    public void of_track_ad_show(RalvalorAdDef.AdType type, float ecpm)
    {
        try
        {
            // Banner impressions never reach revenue tracking, and any exception raised here stays
            // inside this method and never reaches the caller.
            if (type == RalvalorAdDef.AdType.banner)
                return;

            Log.d("XXXXX", "XXXXX of_track_ad_show  revenue = " + ecpm);
            of_track_add_ad_revenue(ecpm);

        }
        catch (Exception ex)
        {

        }
    }
}
