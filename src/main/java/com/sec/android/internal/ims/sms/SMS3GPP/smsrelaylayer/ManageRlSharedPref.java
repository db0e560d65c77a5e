package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Both fields are static, so every instance shares one context and one preferences file. Each new
 * instance replaces them for all existing instances.
 */
public class ManageRlSharedPref {
    private static final String TAG = "RlSharedPreference";
    private static Context mContext = null;
    private static SharedPreferences myPref = null;

    /* RL Shared preference file */
    public static final String PREF_FILE_NAME = "RlPrefFile";

    /* Message Reference Parameter */
    private static final String REFERENCE_NUMBER = "referenceNumber";
    private static int Current_message_reference = 0;


    public ManageRlSharedPref(Context context) {

        mContext = context;
        myPref = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

    }

    /**
     * @get the Next message reference number and store it in the Preference file
     * @return
     */
    public int getReferenceNumber() {
        /* Get Message Reference Number and Increment it by 1 */
        int Msg_ref_no = myPref.getInt(REFERENCE_NUMBER, 0);

        // Wraps the stored value into 0..255 before incrementing. For example, a stored 254
        // becomes 255, which the check below turns into 0. The returned values therefore run
        // 1..254, then 0, and never 255.
        Msg_ref_no = Msg_ref_no % 256;
        Msg_ref_no++;
        Current_message_reference = Msg_ref_no;
        if (Current_message_reference >= 255) {
            Current_message_reference = 0;
        }

        // The returned value is stored as the next starting point. commit() writes synchronously,
        // so the sequence carries on from the same place when the preferences are reopened.
        SharedPreferences.Editor editor = myPref.edit();
        editor.putInt(REFERENCE_NUMBER, Current_message_reference);
        editor.commit();

        Log.d(TAG, "Trying with RP-Message Reference :" + Current_message_reference);
        return Current_message_reference;
    }

    /**
     * @To set boolean value for any parameter in shared preference file
     * @param key
     * @param value
     * @return
     */
    public boolean writeRlSharedpref(String key, boolean value) {
        boolean isSuccess = false;
        Log.d(TAG, "trying to set shared pref with key " + key + "and value" + value);
        // A null key writes nothing and returns false.
        if (key != null) {

            SharedPreferences.Editor editor = myPref.edit();
            editor.putBoolean(key, value);

            // Returns commit()'s own success flag. A failed write reports false even though the
            // key was non-null.
            isSuccess = editor.commit();

            checkMemoryStatus();
        } else {
            Log.d(TAG, "null values received");
        }
        return isSuccess;
    }

    /**
     * @Check whether memory is available or not in PDA/SIM card
     * @return true, if atleast one memory is available 
     */
    public boolean checkMemoryStatus() {
        // Both flags default to false when never written, so a missing key counts as no memory
        // available.
        boolean isSuccess=false;
        /* Retrieve PDA Memory Status */
        boolean PdaMemStatus = myPref.getBoolean(SmsRLInterface.PDAMemoryStatus, false);
        /* Retrieve SIM Memory Status */
        boolean SimMemStatus = myPref.getBoolean(SmsRLInterface.SIMMemoryStatus, false);

        Log.d(TAG, "PDAMemStatus:" + PdaMemStatus+"SIM memory Status:"+SimMemStatus);

        if(PdaMemStatus || SimMemStatus)
        {
            isSuccess= true;
        }
        return isSuccess;
    }

}
