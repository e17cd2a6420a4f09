package com.garnedex.whatscap2;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import java.util.HashMap;
import java.util.Map;

public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {
    LayoutInflater inflater;

    /**
     * 廣告
     */
    private View adBanner = null;
    private boolean bnShowFirstAdMega = false;
    private View adMega = null;

    /**
     * List adaptor that also supplies the single mega ad row and listens for that ad's size
     * changes.
     */
    private class SecondCreationImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {

        /**
         * @return 廣告
         */
        public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
        	// The first call only builds the mega ad. The flag belongs to the fragment, so later
        	// calls, even from a new adaptor, go on to the refresh path below.
        	if (bnShowFirstAdMega == false) {
        		bnShowFirstAdMega = true;
        		// 初次載入廣告

            if (adMega == null) {
                // 廣告
                adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
                // 加入廣告
                ADView adView = (ADView) adMega.findViewById(R.id.adView);
			adView.setBannerInList(true);

                // 透過ADTaker來顯示廣告
                adView.setOnMegaAdSizeChangedListener(this);
                adView.setADTaker(rat.getADTaker());

                ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " + (mpADS == null ? "null" : (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"))));
                // When the mega ad source taker has no current data, the built-in default mega
                // source, parameter and setting are used.
                if (mpADS != null)
                	adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING")); 
                else {
                	Map<String, String> mp = new HashMap<String, String>();
                	mp.put("ADSETTING", "{\"width\":250,\"height\":250}");
                	adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                }
            }
            return adMega;
        	}
        	
        	// While the hosting activity reports it is stopped, the current view is returned
        	// without a refresh, so no ad reload starts in the background.
        	if (getActivity() instanceof _InterfaceActivityCycle && ((_InterfaceActivityCycle)getActivity()).isStopped()) return adMega;
        	
            if (adMega != null) {
                ADView adView = (ADView) adMega.findViewById(R.id.adView);
                // Reuse the one ad view and only reload its content.
                adView.refresh();
            } else {
                // 廣告
                adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                // 加入廣告
                ADView adView = (ADView) adMega.findViewById(R.id.adView);
			adView.setBannerInList(true);

                // 透過ADTaker來顯示廣告
                adView.setOnMegaAdSizeChangedListener(this);
                adView.setADTaker(rat.getADTaker());

                ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalMegaAD: " + (mpADS == null ? "null" : (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"))));
                if (mpADS != null)
                	adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING")); 
                else {
                	adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                }
            }
            return adMega;
        }
        
        @Override
        public void onSizeChanged(int w, int h) {
        	// Rebuild the rows so the ad row is measured again at its new size.
        	notifyDataSetChanged();
        }
    	
        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }
    }
}
