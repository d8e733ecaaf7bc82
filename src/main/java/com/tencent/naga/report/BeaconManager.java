/*
 * Singleton holding the one listener that receives beacon events; setup code sets it and reporting
 * code reads it through getInstance.
 */
package com.tencent.naga.report;

public class BeaconManager {
    private static final String TAG = "BeaconManager";

    private IBeaconListener mBeaconListener;

    public static BeaconManager getInstance(){
        return BeaconManager.Holder.INSTANCE;
    }

    /**
     * The instance is created only when getInstance first touches this holder class.
     */
    private static final class Holder {
        private static final BeaconManager INSTANCE = new BeaconManager();
    }

    public IBeaconListener getBeaconListener(){
        return mBeaconListener;
    }

    public void setBeaconListener(IBeaconListener listener){
        mBeaconListener = listener;
    }


}
