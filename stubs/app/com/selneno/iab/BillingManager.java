/*
 * Stand-in for the Play billing integration, a billing service that can't be had here. It always
 * answers unpaid: status 4 (BMS_UNPURCHASED) once it is created and on each purchase attempt,
 * under the status key its observers read. Only a test's own call on the status LiveData can post
 * another status.
 */
package com.selneno.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

public final class BillingManager {

    private static final int BMS_UNPURCHASED = 4;

    private static BillingManager instance;

    private final MutableLiveData<Bundle> statusLiveData = new MutableLiveData<>();

    private BillingManager() {
        postUnpurchased();
    }

    /** One billing manager a process; the SKUs are not looked up. */
    public static synchronized BillingManager getInstance(Context context, String[] skus) {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public MutableLiveData<Bundle> getStatusLiveData() {
        return statusLiveData;
    }

    public void launchPurchaseFlow(Activity activity, String sku) {
        Log.i("BillingManager", "No billing service here: " + sku + " stays unpurchased");
        postUnpurchased();
    }

    private void postUnpurchased() {
        Bundle status = new Bundle();
        status.putInt("", BMS_UNPURCHASED);
        statusLiveData.postValue(status);
    }
}
