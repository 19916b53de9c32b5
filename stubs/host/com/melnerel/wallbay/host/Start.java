/*
 * The start: launches MainActivity under Robolectric as the launcher would, with the image API
 * stand-in running and the app's "ApiUrl" setting pointed at it, then prints what the main
 * screen shows. Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.melnerel.wallbay.host;

import android.content.Context;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melnerel.wallbay.MainActivity;
import com.melnerel.wallbay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        ImageApiStub api = ImageApiStub.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedpref", Context.MODE_PRIVATE)
                .edit().putString("ApiUrl", api.apiUrl()).commit();

        MainActivity activity = Host.launchMain();
        ViewPager pager = activity.findViewById(R.id.myViewPager);
        Host.idleUntil(() -> Host.loaded(Host.tab(activity, 0)) && Host.loaded(Host.tab(activity, 1)));

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.mytitle_id)).getText());
        for (int i = 0; i < 2; i++) {
            List<Object> rows = Host.rows(Host.tab(activity, i));
            System.out.println("Tab " + pager.getAdapter().getPageTitle(i) + ": " + rows.size() + " rows");
            for (int row = 0; row < rows.size(); row++) {
                System.out.println("  " + (row + 1) + ". " + Host.describe(rows.get(row)));
            }
        }
        api.stop();
    }
}
