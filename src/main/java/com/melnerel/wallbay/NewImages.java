/*
 * Shows one tab's scrolling grid of images from a remote search API, in either "latest" or
 * "popular" order depending on isLatest. myData is a mixed list shared with MainAdapter: ItemModel
 * image cells, AdView banners, a String loading row, and ErrorItem and CreditItem rows, with every
 * non-image row spanning the full grid width. setImages serves a page from the preference cache or
 * requests it with Volley, and setPhotos parses the JSON, rebuilds or extends myData, caches the
 * response and inserts banners. addBannerAds and loadBannerAd then load those banners one after
 * another. The EndlessRecycler listener requests the next page through setImages only after
 * canScoll has been set by a successful parse.
 */
package com.melnerel.wallbay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewImages extends Fragment {

    /**
     * Each change to this list is followed by notifyDataSetChanged. A String as the last entry
     * marks a pending-load row that later code removes or replaces.
     */
    private List<Object> myData = new ArrayList<>();
    private Context mContext;
    private MainAdapter adapter;
    private RecyclerView recyclerView_new;
    private View view;
    private EndlessRecycler scrollListener;
    /**
     * Cycles from 1 to 10 across all loaded images and feeds Config.getTheColor.
     */
    private int colorFilterNew = 0;
    /**
     * False until setPhotos parses a page without an exception. It gates onLoadMore and decides
     * whether a loading row follows page 1.
     */
    private boolean canScoll = false;
    /**
     * Current search word. Responses for any other word are ignored, and follow-up page requests
     * use this value.
     */
    private String mySearch = Config.DefaultNich;
    /**
     * Last page number requested; it is reset to 1 whenever page 1 is parsed.
     */
    private int toPage = 1;
    /**
     * Part of the cache keys, so the two orders are cached separately for the same word.
     */
    private boolean isLatest = true;
    // One request queue for all of this tab's pages, stopped when the tab is destroyed.
    private RequestQueue requestQueue;

    //Ad
    private int adPostion;

    /**
     * No-argument form used when the system re-creates the fragment; isLatest then keeps its
     * default of true.
     */
    public NewImages() {
    }

    NewImages(boolean isLatest) {
        this.isLatest = isLatest;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in a field, so when the view is created again the existing
        // list and adapter are reused and no new load starts.
        if (view == null) {
            view = inflater.inflate(R.layout.fragments_layout, container, false);
            setUpRecyclerView(view);
        }

        return view;
    }

    private void setUpRecyclerView(View it) {

        recyclerView_new = it.findViewById(R.id.recycler_id);
        recyclerView_new.setHasFixedSize(false);

        // This loading row spans the whole grid until the first page replaces it.
        myData.add("Загрузка...");
        int spanCount = Config.spanCount(mContext);
        GridLayoutManager layoutManagerNew = new GridLayoutManager(mContext, spanCount);
        layoutManagerNew.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: with spanCount 3, an image takes one column, while a banner, loading
                // row or error row takes all 3.
                Object data = myData.get(position);
                if (data instanceof ItemModel) {
                    return 1;
                } else if (data instanceof AdView
                        || data instanceof String
                        || data instanceof ErrorItem
                        || data instanceof CreditItem) {

                    return spanCount;
                } else {
                    return 1;
                }
            }
        });

        recyclerView_new.setLayoutManager(layoutManagerNew);

        // Retain an instance so that you can call `resetState()` for fresh searches
        scrollListener = new EndlessRecycler(layoutManagerNew) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                // Triggered only when new data needs to be appended to the list
                if (canScoll) {
                    // toPage advances before the request, so successive load-more events ask for
                    // pages 2, 3 and so on.
                    toPage = toPage + 1;
                    setImages(toPage, mySearch, false);
                }
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView_new.addOnScrollListener(scrollListener);

        adapter = new MainAdapter(myData, mContext, recyclerView_new);
        recyclerView_new.setAdapter(adapter);

        // The saved DefaultWord is used for the first load, falling back to Config.DefaultNich.
        String defaultWord = Config.G_String("DefaultWord", Config.DefaultNich, mContext, Config.PrefSharedKey);
        setImages(toPage, defaultWord, false);
    }

    /**
     * Loads page nPage for Word. isNewWord starts a fresh list; otherwise results are appended by
     * setPhotos. The cache is tried first, then the network, and with no connection an error row
     * is shown.
     */
    void setImages(int nPage, String Word, boolean isNewWord) {
        mySearch = Word;

        // Old banners are destroyed before the list is cleared, and a single loading row stands in
        // while the new word loads.
        if (isNewWord) {
            for (Object data : myData) {
                if (data instanceof AdView) {
                    ((AdView) data).destroy();
                }
            }
            myData.clear();
            myData.add("Загрузка...");
            adapter.notifyDataSetChanged();
        }

        boolean getCached = Config.G_Boolean(Config.searchKey + Word, false, mContext, Config.PrefCacheKey);
        int lastPageC = Config.G_Int(Config.searchLastKey + Word + isLatest, -1, mContext, Config.PrefCacheKey);
        String CachedData = Config.G_String(Config.searchKeyData + Word + nPage + isLatest, "null", mContext, Config.PrefCacheKey);

        // Three checks must all pass: the word has been cached, the highest cached page for this
        // word and order is at least nPage, and a body is stored for this exact word, page and
        // order. Example: for "cat" in latest order with lastPageC 3, pages 1 to 3 come from the
        // cache and page 4 from the server.
        if (getCached && lastPageC >= nPage && !CachedData.equalsIgnoreCase("null")) {
            setPhotos(CachedData, nPage, Word, false);
        } else {
            if (Config.checkInternet(mContext)) {

                String myLatest = isLatest ? "latest" : "popular";
                String ScreenOrientation = Config.G_String(Config.KeyOrientation, "all", mContext, Config.PrefSharedKey);
                boolean safeMode = Config.G_Boolean(Config.isSafeMode, false, mContext, Config.PrefSharedKey);

                Map<String, String> params = new HashMap<String, String>();
                params.put("key", Config.pixabayApiKey);
                params.put("order", myLatest);
                params.put("q", Word);
                params.put("page", String.valueOf(nPage));
                params.put("per_page", String.valueOf(Config.N_perPage));
                params.put("orientation", ScreenOrientation);
                params.put("image_type", "all");
                // String.valueOf sends the safe-mode flag as "true" or "false".
                params.put("safesearch", String.valueOf(safeMode));
                params.put("pretty", "false");
                params.put("editors_choice", "true");
                params.put("lang", "ru");

                String URL = Config.apiUrl(mContext);
                // Builds the query string from the params, for example "page=2&q=red+car", each
                // value URL-encoded except the '+' that joins search words. Parameter order
                // follows HashMap iteration and does not matter to the server.
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() > 0 ? "&" : "").append(param.getKey()).append("=").append(Uri.encode(param.getValue(), "+"));
                }
                String URL_FINAL = URL + query;

                // Created lazily once and then reused for every page; onDestroy stops it.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(mContext);
                }
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, URL_FINAL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // A response for a word that a newer search replaced is dropped.
                                if (Word.equals(mySearch)) {
                                    setPhotos(response, nPage, Word, true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("FATAL", " <" + nPage + "> ====> ERROR: " + error.toString());
                        // A failed first page replaces the whole list with one error row. On later
                        // pages only a trailing loading row is swapped for an end-of-list message,
                        // so repeated failures do not stack messages.
                        if (nPage == 1) {
                            myData.clear();
                            myData.add(new ErrorItem(Config.error, Config.errorHint, R.drawable.ic_error, Gravity.CENTER));
                            adapter.notifyDataSetChanged();
                        } else {
                            if (myData.size() > 0 && myData.get(myData.size() - 1) instanceof String) {
                                myData.remove(myData.size() - 1);
                                myData.add(new ErrorItem("", "Похоже, что больше нет изображений для загрузки.", R.drawable.no_internet, Gravity.CENTER));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                // 设置连接超时时间和重连次数
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
                requestQueue.add(stringRequest);

            } else {
                // Same layout as the request-error branch, but with the no-connection text for
                // both cases.
                if (nPage == 1) {
                    myData.clear();
                    myData.add(new ErrorItem(Config.noIntenet, Config.noIntenetHint, R.drawable.no_internet, Gravity.CENTER));
                    adapter.notifyDataSetChanged();
                } else {
                    if (myData.get(myData.size() - 1) instanceof String) {
                        myData.remove(myData.size() - 1);
                        myData.add(new ErrorItem(Config.noIntenet, Config.noIntenetHint, R.drawable.no_internet, Gravity.CENTER));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Expects a JSON body with "total" and a "hits" array; each hit's largeImageURL, user and
     * pageURL become an ItemModel. fromServer is false for cached bodies, which are not written
     * back.
     */
    private void setPhotos(String response, int nPage, String SearchWord, boolean fromServer) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            //Info
            int myTotalR = jsonObject.getInt("total");
            JSONArray jsonArray = jsonObject.getJSONArray("hits");

            if (!isLatest)
                Log.e("FATAL", "====> PAGE: " + nPage + " From: " + (fromServer ? "Server" : "Cache") + " | canScoll: " + canScoll);

            // Page 1 restarts paging and banner spacing and destroys the old banners before the
            // list is rebuilt.
            if (nPage == 1) {
                toPage = 1;

                adPostion = Config.initialBreak(mContext);
                for (Object data : myData) {
                    if (data instanceof AdView) {
                        ((AdView) data).destroy();
                    }
                }

                // With no results, the list shows a no-result row and loading continues with page
                // 2 of the current word (toPage is reset to 1, then incremented).
                if (myTotalR == 0) {

                    Log.e("FATAL", "noResult: " + response + " Page:" + nPage);
                    myData.clear();
                    // The marker token in the hint is replaced with the searched word.
                    String errExtra = Config.noResultHint
                            .replace("WEXPAOIEHFNGAUSODP", SearchWord);
                    myData.add(new ErrorItem(Config.noResult, errExtra, R.drawable.ic_error, Gravity.START));
                    adapter.notifyDataSetChanged();
                    scrollListener.resetState();
                    toPage = toPage + 1;
                    setImages(toPage, mySearch, false);
                } else {
                    myData.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Example: 9 becomes 10, and 10 wraps to 1, so colors cycle over 10
                        // values.
                        if (colorFilterNew < 10) {
                            colorFilterNew = colorFilterNew + 1;
                        } else {
                            colorFilterNew = 1;
                        }

                        JSONObject obj = jsonArray.getJSONObject(i);
                        String mUrlImage = obj.getString("largeImageURL");
                        String mUserImage = obj.getString("user");
                        String mPageUrl = obj.getString("pageURL");
                        myData.add(new ItemModel(0, mUrlImage, mUserImage, mPageUrl, Config.getTheColor(colorFilterNew)));
                    }

                    // Only server responses are cached. The last-page key is overwritten with
                    // nPage, so after a fresh page 1 the cache serves page 1 only until later
                    // pages are fetched again.
                    if (fromServer && myData.size() > 0) {
                        //Saved one of data in cache
                        Config.S_Boolean(Config.searchKey + SearchWord, true, mContext, Config.PrefCacheKey);
                        Config.S_Int(Config.searchLastKey + SearchWord + isLatest, nPage, mContext, Config.PrefCacheKey);
                        Config.S_String(Config.searchKeyData + SearchWord + nPage + isLatest, response, mContext, Config.PrefCacheKey);
                    }

                    // Banners go in after the images and before the trailing loading row.
                    addBannerAds(adPostion);
                    // Because canScoll is still false on the very first parse, that first page
                    // gets no loading row.
                    if (canScoll) {
                        myData.add("Загрузка...");
                    }
                    adapter.notifyDataSetChanged();
                    // Returns to the top and clears the listener's counters so paging is measured
                    // against the new list.
                    recyclerView_new.smoothScrollToPosition(0);
                    scrollListener.resetState();
                }

            } else {
                // An empty later page is skipped by asking for the next page number.
                if (jsonArray.length() == 0) {
                    Log.e("FATAL", "noResult: " + response + " Page:" + nPage);
                    toPage = toPage + 1;
                    setImages(toPage, mySearch, false);
                } else {

                    // The trailing loading row is removed before new images are appended, and a
                    // leading error row, such as the no-result message, is dropped once real
                    // images arrive.
                    if (myData.get(myData.size() - 1) instanceof String) {
                        myData.remove(myData.size() - 1);
                    }

                    if (myData.get(0) instanceof ErrorItem) {
                        myData.remove(0);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (colorFilterNew < 10) {
                            colorFilterNew = colorFilterNew + 1;
                        } else {
                            colorFilterNew = 1;
                        }

                        JSONObject obj = jsonArray.getJSONObject(i);
                        String mUrlImage = obj.getString("largeImageURL");
                        String mUserImage = obj.getString("user");
                        String mPageUrl = obj.getString("pageURL");
                        myData.add(new ItemModel(0, mUrlImage, mUserImage, mPageUrl, Config.getTheColor(colorFilterNew)));
                    }

                    if (fromServer && response != null) {
                        //Saved one of data in cache
                        Config.S_Boolean(Config.searchKey + SearchWord, true, mContext, Config.PrefCacheKey);
                        Config.S_Int(Config.searchLastKey + SearchWord + isLatest, nPage, mContext, Config.PrefCacheKey);
                        Config.S_String(Config.searchKeyData + SearchWord + nPage + isLatest, response, mContext, Config.PrefCacheKey);
                    } else {
                        if (fromServer) {
                            Log.e("FATAL", " <" + nPage + "> ====>X DATA: Null");
                        }
                    }

                    // addBannerAds resumes from the stored adPostion, so the spacing between
                    // banners carries across pages.
                    addBannerAds(adPostion);
                    myData.add("Загрузка...");
                    adapter.notifyDataSetChanged();
                }

            }

            // Reached only after the whole body has been parsed and applied.
            canScoll = true;
        } catch (Exception e) {
            // A parse failure on page 1 shows the general error row; on a later page the list,
            // including its loading row, is left as it is.
            if (nPage == 1) {
                myData.clear();
                Config.setLog_e("" + e, 6, true);
                myData.add(new ErrorItem(Config.error, Config.errorHint, R.drawable.ic_error, Gravity.CENTER));
                adapter.notifyDataSetChanged();
            }
            Log.e("FATAL", " <" + nPage + "> ====> ERROR: " + e);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Stored before setup, because setUpRecyclerView and every request use it.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The queue is set to null as well as stopped, so a later setImages would create a new
        // queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Inserts a banner at adPostion and then every Config.AdBreak items, while the index stays
     * within size, so a banner can also go at the end. Example: size 20, adPostion 4, break 6
     * gives inserts at 4, 10, 16 and 22 (size 23 by then), leaving adPostion 28. index is the
     * first new slot and starts the loading chain.
     */
    private void addBannerAds(int index) {
        // Loop through the items array and place a new banner ad in every ith position in
        // the items List.
        for (int i = adPostion; i <= myData.size(); i += Config.AdBreak(mContext)) {
            final AdView adView = new AdView(mContext);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getString(R.string.large_banner_id));
            adPostion = adPostion + Config.AdBreak(mContext);
            myData.add(i, adView);
        }

        loadBannerAd(index, myData);

    }

    /**
     * Loads the banner at index, then, whether it loads or fails, moves on to index + AdBreak. The
     * chain stops at the first index past the end of the list or at an entry that is not an
     * AdView, so banners load one at a time.
     */
    private void loadBannerAd(final int index, final List<Object> myData) {

        if (index >= myData.size()) {
            return;
        }

        Object item = myData.get(index);
        if (!(item instanceof AdView)) {
            return;
        }


        final AdView adView = (AdView) item;
        // Set an AdListener on the AdView to wait for the previous banner ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The previous banner ad loaded successfully, call this method again to
                // load the next ad in the items list.
                loadBannerAd(index + Config.AdBreak(mContext), myData);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The previous banner ad failed to load. Call this method again to load
                // the next ad in the items list.
                loadBannerAd(index + Config.AdBreak(mContext), myData);
            }
        });

        // Load the banner ad.
        adView.loadAd(new AdRequest.Builder().build());
    }

}
