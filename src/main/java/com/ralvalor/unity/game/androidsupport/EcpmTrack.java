/*
 * Adds each impression's ad revenue to a stored running total, and fires a milestone event each
 * time that total passes one of fifteen fixed thresholds from 0.1 to 2.0. track takes an eCPM and
 * divides it by 1000 to get the impression's value. It adds that value to total_price in the
 * Ralvalor_EcpmTrack preferences and sends the rounded total out as the ad_value user property. It
 * then walks the threshold table upward from the last threshold it tracked. Both stored values
 * live only in those preferences, so the total survives restarts and getTotalValue reads the same
 * figure.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class EcpmTrack {
    /**
     * Thresholds must stay in ascending price order, because findData stops at the first price the
     * total has not reached.
     */
    private final EventData[] m_adjustData = new EventData[15];
    private final AndroidWithUnity m_androidWithUnity;

    public EcpmTrack(AndroidWithUnity androidInterface) {
        m_androidWithUnity = androidInterface;

        m_adjustData[0] = new EventData(0.1f, "", "total_ad_value_001");
        m_adjustData[1] = new EventData(0.2f, "", "total_ad_value_002");
        m_adjustData[2] = new EventData(0.3f, "", "total_ad_value_003");
        m_adjustData[3] = new EventData(0.4f, "", "total_ad_value_004");
        m_adjustData[4] = new EventData(0.5f, "", "total_ad_value_005");
        m_adjustData[5] = new EventData(0.6f, "", "total_ad_value_006");
        m_adjustData[6] = new EventData(0.7f, "", "total_ad_value_007");
        m_adjustData[7] = new EventData(0.8f, "", "total_ad_value_008");
        m_adjustData[8] = new EventData(0.9f, "", "total_ad_value_009");
        m_adjustData[9] = new EventData(1.0f, "", "total_ad_value_010");
        m_adjustData[10] = new EventData(1.2f, "", "total_ad_value_012");
        m_adjustData[11] = new EventData(1.4f, "", "total_ad_value_014");
        m_adjustData[12] = new EventData(1.6f, "", "total_ad_value_016");
        m_adjustData[13] = new EventData(1.8f, "", "total_ad_value_018");
        m_adjustData[14] = new EventData(2.0f, "", "total_ad_value_020");
    }

    /**
     * Returns the lowest threshold above lastValue that value has reached, or null if there is
     * none. With lastValue 0.3 and value 0.55 it skips 0.1 to 0.3 and returns 0.4.
     */
    private EventData findData(float lastValue, float value) {
        for (EventData data : m_adjustData) {
            if (lastValue >= data.price)
                continue;

            if (value < data.price)
                break;
            return data;
        }

        return null;
    }

    private void trackTotalAdValue(float value) {
        // Rounded to three decimals. For example, 0.01234 becomes round(12.34)=12, which gives 0.012.
        value = Math.round(value * 1000) / 1000.0f;
        Log.d("EcpmTrack", "trackTotalAdValue: " + value);
        // Firebase gets the string form and the user-property call gets the float. Both receive
        // the rounded total on every call, whether or not a threshold is crossed.
        UnityFirebase.getInstance().setUserProperty("ad_value", Float.toString(value));
        m_androidWithUnity.eas_setUserProp("ad_value", value);
    }

    public void track(float ecpm) {
        // Needs getActivity to be non-null, that is after onCreate and before onDestroy.
        SharedPreferences sharedPreferences = m_androidWithUnity.getActivity().
                getSharedPreferences("Ralvalor_" + "EcpmTrack", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // An eCPM of 2.5 becomes 0.0025 for this one impression.
        float price = (ecpm / 1000f);

        float totalPrice = sharedPreferences.getFloat("total_price", 0f) + price;
        float lastTrackTotalPrice = sharedPreferences.getFloat("last_track_total_price", 0f);

        Log.d("EcpmTrack", "track ecpm, total price:" + totalPrice + " adValue:" + price);

        trackTotalAdValue(totalPrice);

        // Fires one event for each threshold this addition crosses. Going from 0.3 to a total of
        // 0.55, it fires 0.4, then 0.5, and stops at 0.6. Once the total is past 2.0, no more
        // events fire.
        do {
            EventData eventData = findData(lastTrackTotalPrice, totalPrice);
            if (eventData == null)
                break;

            Log.d("EcpmTrack", "track ecpm, adjust:" + eventData.adjustEventName);
            if (!eventData.adjustEventName.isEmpty())
                Adjust.trackEvent(new AdjustEvent(eventData.adjustEventName));
            if(!eventData.firebaseEventName.isEmpty())
                UnityFirebase.getInstance().logEvent(eventData.firebaseEventName);

            // Moves forward by the threshold, not by the total, so the next call resumes from the
            // last threshold crossed.
            lastTrackTotalPrice = eventData.price;
        } while (true);

        editor.putFloat("last_track_total_price", lastTrackTotalPrice);
        // Both values are written through one editor and one apply.
        editor.putFloat("total_price", totalPrice).apply();
    }

    public float getTotalValue(){
        SharedPreferences sharedPreferences = m_androidWithUnity.getActivity().
                getSharedPreferences("Ralvalor_" + "EcpmTrack", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("total_price", 0f);
    }

    /**
     * A fixed threshold together with the event names to send once the total reaches it; an empty
     * name skips that destination.
     */
    private class EventData {
        public EventData(float price, String adjustEventName, String firebaseEventName) {
            this.price = price;
            this.adjustEventName = adjustEventName;
            this.firebaseEventName = firebaseEventName;
        }

        public final float price;
        public final String adjustEventName;
        public final String firebaseEventName;
    }
}
