/*
 * Checks the main screen's two image tabs against an ImageApiStub started before each test, whose
 * address goes into "ApiUrl" so the app requests from it. Expected rows are built by fetching the
 * same page URL the app uses, taking each hit's largeImageURL in order, and comparing the result
 * with the app's ItemModel rows. Tests cover the default word in both orders, ad rows, paging to
 * the end, the page cache in "sharedCachePref", search, and the error rows.
 */
package com.melnerel.wallbay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.ads.AdView;
import com.melnerel.wallbay.host.Host;
import com.melnerel.wallbay.host.ImageApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The unencoded form, which the page cache keys use as it stands.
     */
    private static final String DEFAULT_WORD = "обои, природа, фон, цветы";
    /** The default word as the app must send it: every word, commas and spaces encoded. */
    private static final String DEFAULT_Q = Uri.encode(DEFAULT_WORD);
    /**
     * The hint on the closing row once no further page loads.
     */
    private static final String END = "Похоже, что больше нет изображений для загрузки.";

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("sharedpref", Context.MODE_PRIVATE);
    /**
     * Started anew for each test and stopped after it.
     */
    private ImageApiStub api;

    @Before
    public void startApi() throws Exception {
        api = ImageApiStub.start();
        prefs.edit().putString("ApiUrl", api.apiUrl()).commit();
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
    }

    /**
     * Waits until the tab at position reports it has loaded, failing otherwise, and returns its
     * rows. Later loads keep adding to that same list, which the scroll tests poll.
     */
    private static List<Object> loaded(MainActivity activity, int position) {
        RecyclerView list = Host.tab(activity, position);
        assertTrue(Host.idleUntil(() -> Host.loaded(list)));
        return Host.rows(list);
    }

    /**
     * Keeps only image rows, dropping ad and error rows, as URL strings in row order.
     */
    private static List<String> images(List<Object> rows) {
        List<String> urls = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof ItemModel) {
                urls.add(((ItemModel) row).getImgUrl());
            }
        }
        return urls;
    }

    /** What the stand-in answers for a page, as the app asks for it. */
    private String page(String q, String order, int page) throws Exception {
        // q is inserted as given, so callers pass it already encoded. With per_page=100, a second
        // page pushes the image count past 100.
        URL url = new URL(api.apiUrl() + "key=K&editors_choice=true&per_page=100&q=" + q + "&order=" + order + "&page=" + page);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private List<String> expected(String q, String order, int page) throws Exception {
        JSONArray hits = new JSONObject(page(q, order, page)).getJSONArray("hits");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            urls.add(hits.getJSONObject(i).getString("largeImageURL"));
        }
        return urls;
    }

    private static Object last(List<Object> rows) {
        return rows.get(rows.size() - 1);
    }

    @Test
    public void tabsLoadTheDefaultWordInBothOrdersWithAds() throws Exception {
        // Two columns, which places the ad rows checked below.
        prefs.edit().putInt("spanCount", 2).commit();
        MainActivity activity = Host.launchMain();

        List<Object> latest = loaded(activity, 0);
        assertEquals(expected(DEFAULT_Q, "latest", 1), images(latest));
        assertEquals(expected(DEFAULT_Q, "popular", 1), images(loaded(activity, 1)));
        assertEquals(2, ((GridLayoutManager) Host.tab(activity, 0).getLayoutManager()).getSpanCount());
        // With two columns an ad row follows every five rows of images.
        assertTrue(latest.get(10) instanceof AdView);
        assertTrue(latest.get(21) instanceof AdView);
        // Indices 0 to 9 are ten images, five rows of two, so index 10 is the first ad. Indices 11
        // to 20 are the next ten images, so index 21 is the second ad.
        assertTrue(latest.get(9) instanceof ItemModel);
    }

    @Test
    public void scrollingLoadsTheNextPageThenAFailingPageEndsTheList() throws Exception {
        // Counted before launch, so the difference holds only the threads the tabs start.
        long threadsBefore = volleyThreads();
        MainActivity activity = Host.launchMain();
        RecyclerView list = Host.tab(activity, 0);
        List<Object> rows = loaded(activity, 0);

        list.scrollToPosition(rows.size() - 1);
        // Page 1 holds 100 images, so a count above 100 means page 2 has been appended.
        assertTrue(Host.idleUntil(() -> images(rows).size() > 100));
        List<String> both = expected(DEFAULT_Q, "latest", 1);
        both.addAll(expected(DEFAULT_Q, "latest", 2));
        assertEquals(both, images(rows));

        // The word has two pages: the third is out of range and the API answers 400.
        list.scrollToPosition(rows.size() - 1);
        // Waits for the closing error row; the image rows stay exactly pages 1 and 2.
        assertTrue(Host.idleUntil(() -> last(rows) instanceof ErrorItem));
        assertEquals(END, ((ErrorItem) last(rows)).getHint());
        assertEquals(both, images(rows));
        // Each tab keeps one request queue, with Volley's four network threads, for all its pages.
        assertEquals(8, volleyThreads() - threadsBefore);
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void anEmptyLaterPageIsSkipped() throws Exception {
        String word = DEFAULT_Q;
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("sharedCachePref", Context.MODE_PRIVATE);
        // Presets the cache as the app keys it: the word plus the text "true", a last page of 3,
        // and page data under "KeySearchData" plus the word, the page number and "true". Page 2 is
        // an empty hit list, and page 3 holds the server's page 2.
        cache.edit().putBoolean("KeySearch" + DEFAULT_WORD, true)
                .putInt("KeyLastpage" + DEFAULT_WORD + true, 3)
                .putString("KeySearchData" + DEFAULT_WORD + 1 + true, page(word, "latest", 1))
                .putString("KeySearchData" + DEFAULT_WORD + 2 + true, "{\"total\":121,\"totalHits\":121,\"hits\":[]}")
                .putString("KeySearchData" + DEFAULT_WORD + 3 + true, page(word, "latest", 2))
                .commit();
        List<String> expected = expected(word, "latest", 1);
        expected.addAll(expected(word, "latest", 2));
        // Stopped after the expected pages are read, so every row must come from the cache.
        api.stop();
        MainActivity activity = Host.launchMain();
        List<Object> rows = loaded(activity, 0);

        // Scrolling past page 1 must skip the empty page 2 and show page 3's images directly after
        // page 1.
        Host.tab(activity, 0).scrollToPosition(rows.size() - 1);
        assertTrue(Host.idleUntil(() -> images(rows).size() > 100));
        assertEquals(expected, images(rows));
    }

    @Test
    public void aPageFetchedOnceIsShownFromTheCacheWithTheServerGone() throws Exception {
        // Loads the popular tab once; with the server stopped, a new MainActivity must show the
        // same images.
        List<String> first = images(loaded(Host.launchMain(), 1));
        api.stop();
        assertEquals(first, images(loaded(Host.launchMain(), 1)));
    }

    @Test
    public void searchReloadsBothTabsAndTitlesTheQuery() throws Exception {
        MainActivity activity = Host.launchMain();
        loaded(activity, 0);
        loaded(activity, 1);

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("Red Car", true);
        // Submitting "Red Car" titles the screen with the query as typed and reloads both tabs
        // with it lowercased and its space sent as "+".
        assertEquals("Red Car", ((TextView) activity.findViewById(R.id.mytitle_id)).getText().toString());
        // Polled because the popular tab reloads asynchronously; expectedQuietly lets the fetch
        // run inside the polling lambda.
        assertTrue(Host.idleUntil(() -> images(Host.rows(Host.tab(activity, 1))).equals(expectedQuietly("red+car", "popular"))));
        assertEquals(expected("red+car", "latest", 1), images(loaded(activity, 0)));
    }

    /**
     * Rethrows any failure as unchecked so the fetch can be called from a polling condition.
     */
    private List<String> expectedQuietly(String q, String order) {
        try {
            return expected(q, order, 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void searchWithNoHitsNamesTheQueryAndOfflineSearchToasts() {
        MainActivity activity = Host.launchMain();
        SearchView search = activity.findViewById(R.id.search_view);
        search.setQuery("Xyzzy", true);
        List<Object> rows = Host.rows(Host.tab(activity, 0));
        assertTrue(Host.idleUntil(() -> rows.get(0) instanceof ErrorItem));
        ErrorItem none = (ErrorItem) rows.get(0);
        assertEquals("Ничего не найдено", none.getTitle());
        // The no-results hint names the query in lowercase.
        assertTrue(none.getHint().contains("xyzzy"));
        // The page after it is out of range too; the message stays alone.
        long settled = System.currentTimeMillis() + 1500;
        // Idles for 1.5 seconds of real time so a request for the next page has time to finish,
        // then checks that no row was added.
        Host.idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, rows.size());

        // Offline, a new search gives an English toast instead of reloading the rows.
        Host.network(false, false);
        search.setQuery("cats", true);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineAndServerErrorsShowTheirRows() {
        Host.network(false, false);
        ErrorItem offline = (ErrorItem) loaded(Host.launchMain(), 0).get(0);
        assertEquals("Нет соединения с интернетом", offline.getTitle());

        Host.network(true, false);
        // With ApiUrl pointing at /missing/ instead of /api/, the first row is the generic failure
        // row rather than the offline one.
        prefs.edit().putString("ApiUrl", api.apiUrl().replace("/api/", "/missing/")).commit();
        ErrorItem failed = (ErrorItem) loaded(Host.launchMain(), 0).get(0);
        assertEquals("Что-то пошло не так", failed.getTitle());
    }
}
