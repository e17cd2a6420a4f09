package com.garnedex.whatscap2;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import java.util.HashMap;
import java.util.Map;

public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	String strCurrentType;

	LayoutInflater inflater;

	PhotoListResponse photoListResponse;

	int intCurrentPage;

	boolean[] visibility;

	/**
	 * The fragment keeps one banner view and one mega view, so every ad row of a kind shows the
	 * same View.
	 */
	private boolean bnShowFirstAdBanner = false;

	private View adBanner = null;

	private boolean bnShowFirstAdMega = false;

	private View adMega = null;

	/**
	 * Paged adapter: rows come from the current response, plus a trailing row that fetches the
	 * next page when it is shown.
	 */
	private class SecondCreationImageAdaptor extends BaseAdapter implements
			AdapterView.OnItemClickListener, _InterfaceImageListAdaptor , ADView.OnMegaAdSizeChangedListener {

		private SparseArray<View> adBannerList;

		private boolean bnHaveMore;

		private boolean bnCalling;

		private int intPage;
		
		private View lastView = null;

		public SecondCreationImageAdaptor() {

			// A full page (count at least itemperpage, itemperpage positive) is taken to mean more
			// pages may follow; TYPE_TOP50 never offers a load-more row.
			bnHaveMore = (photoListResponse.count >= photoListResponse.itemperpage
					&& photoListResponse.itemperpage > 0 && !strCurrentType
						.equals("TYPE_TOP50")) ? true : false;
			bnCalling = false;

			intPage = intCurrentPage;
			adBannerList = new SparseArray<View>();
		}

		@Override
		public int getCount() {
			// Without a response or photo list the adapter is empty; otherwise one extra row at
			// the end serves as the load-more row while bnHaveMore is set.
			return (photoListResponse != null && photoListResponse.photoList != null) ? getRealListSize(photoListResponse.photoList
					.size()) + ((bnHaveMore) ? 1 : 0) : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "getView");

			// the last row is the "load more" item while further pages exist
			if (position == getCount() - 1 && bnHaveMore) {
				// One load-more view is inflated once and returned every time, whatever
				// convertView is.
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);

				// getView runs again for the last row on every redraw or scroll, so bnCalling
				// keeps a second page request from starting while one is in flight.
				if (bnHaveMore && !bnCalling) {

					lastView.findViewById(R.id.txtMore).setVisibility(
							View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(
							View.VISIBLE);

					bnCalling = true;
					
					logFlurry(true);
					
					// The page is advanced and copied to intCurrentPage before the request is
					// made, and neither failure path moves it back.
					intPage++;
					intCurrentPage = intPage;
					
					_AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						@Override
						public void recivedData(final PhotoListResponse response) {
							// Results are applied through _Handler, so the shared list and the
							// adapter change on that handler's thread rather than the callback's.
							_Handler.post(new Runnable() {
								public void run() {
									
									try {

										if (response != null) {
											// A later page keeps paging only while it comes back
											// full, as with the first page.
											bnHaveMore = (response.count >= response.itemperpage && response.itemperpage > 0) ? true
													: false;
											

											if (_AbstractResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(),
														"get more item: bnHaveMore: " + bnHaveMore);
											
											if (response.count > 0
													&& response.photoList.size() > 0) {
												photoListResponse.photoList
														.addAll(response.photoList);

												photoListResponse.page = response.page;
												// After merging, itemperpage holds the total
												// expected so far, for example page 3 with 20 per
												// page gives 60, and count adds up the counts of the
												// pages received.
												photoListResponse.itemperpage = response.page
														.intValue() * response.itemperpage;
												photoListResponse.count += response.count;
												
												// The flag array is rebuilt at the new real size
												// with old flags copied in and new rows false; a new
												// size below the old length throws, and the catch
												// below then ends paging.
												boolean[] temp = visibility;
												int reallistsize = getRealListSize(photoListResponse.photoList
														.size());
												visibility = new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i];
												}
												
												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass()
															.getName(),
															"get more item: photoListResponse.count: "
																	+ photoListResponse.count);
												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass()
															.getName(),
															"get more item: photoListResponse.page: "
																	+ photoListResponse.page);
											}
										} else {
											bnHaveMore = false;
										}
										
										// This loop only logs photo ids; it changes nothing.
										int temp = 0;
										for (PhotoBean b : photoListResponse.photoList) {
											
											if (ResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(), "temp: " + temp + " /" + b.photoid);
										
											temp++;
										}

										// The list is refreshed before bnCalling is cleared, so
										// the refresh cannot trigger another request for the same
										// page.
										SecondCreationImageAdaptor.this
												.notifyDataSetChanged();

										bnCalling = false;
									} catch (Exception e) {
										bnCalling = false;
										bnHaveMore = false;
									}
								}
							});
						}

						@Override
						public void onFail(Exception ex) {

							bnHaveMore = false;
							SecondCreationImageAdaptor.this
									.notifyDataSetChanged();

							bnCalling = false;
						}
					});
				}

				return lastView;
			} else {
				if (!isADView(position))
					return getImagePhotoLayout(convertView, parent, position);
				else {
					return getADLayout(convertView, parent, position);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
		
		/**
		 * A size change in a list ad changes its row height, so the list is redrawn to measure
		 * that row again.
		 */
		@Override
		public void onSizeChanged(int w, int h) {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter without paging: it has no load-more row and shows only the rows of the current
	 * response.
	 */
	private class ImageAdaptor extends BaseAdapter implements
			AdapterView.OnItemClickListener, _InterfaceImageListAdaptor , ADView.OnMegaAdSizeChangedListener{

		class ViewHolder {
			ProgressBar ivProgressBar;
			ImageView ivCaptureImage;
		}

		@Override
		public int getCount() {
			return (photoListResponse != null && photoListResponse.photoList != null) ? getRealListSize(photoListResponse.photoList
					.size())
					: 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The first call builds the banner and shows it without a refresh; later calls reload it
		 * each time a banner row is requested, but not while an activity that reports its state is
		 * stopped.
		 */
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition){

			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Hidden?" + ((_self.isHidden()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Detached?" + ((_self.isDetached()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Activity exist?" + ((_self.getActivity() != null) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Added?" + ((_self.isAdded()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "is Removing?" + ((_self.isRemoving()) ? "true" : "false"));

			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) + "/ stopped: " + ((_InterfaceActivityCycle)getActivity()).isStopped() + " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);

			if (!bnShowFirstAdBanner){
				bnShowFirstAdBanner = true;

				if (adBanner == null){
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					// When the source taker has no current data, the built-in default source and
					// parameter are used.
					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING"));
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM);
				}

				return adBanner;
			}else{
				// While a stopped activity is reported, the shared banner is returned unchanged
				// and nothing is built.
				if ((getActivity() instanceof _InterfaceActivityCycle)){
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()){
						if (adBanner != null){
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						}
						else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);

							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "initalAD: " +
										((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
							}

							if (mpADS != null)
								adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING") );
							else 
								adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM );
						}
					}
				}else if (adBanner != null){
					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.refresh();
				}
				else {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING") );
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM);
				}

				return adBanner;
			}
		}

		/**
		 * Same steps as the banner, but the ad source comes from the mega source taker and the
		 * fallback uses the mega defaults, including their setting.
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition){
			if (!bnShowFirstAdMega){
				bnShowFirstAdMega = true;

				if (adMega == null){
					adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
					else {
						Map<String, String> mp = new HashMap<String, String>();
						mp.put("ADSETTING", "{\"width\":250,\"height\":250}");

						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
					}
				}

				return adMega;
			}else{
				// While a stopped activity is reported, the shared mega view is returned unchanged
				// and nothing is built.
				if ((getActivity() instanceof _InterfaceActivityCycle)){
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()){
						if (adMega != null){
							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.refresh();
						}
						else {
							adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);

							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "initalAD: " +
										((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
							}

							if (mpADS != null)
								adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
							else 
								adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
						}
					}
				}else if (adMega != null){
					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.refresh();
				}
				else {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
				}

				return adMega;
			}
		}


		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onSizeChanged(int w, int h) {
			this.notifyDataSetChanged();
		}
	}

}
