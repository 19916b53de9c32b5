/*
 * The start: launches MainActivity under Robolectric as the launcher would, with the image API
 * stand-in running and the app's "ApiUrl" setting pointed at it, then prints what the main
 * screen shows. Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.melnerel.wallbay.host;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnerel.wallbay.MainActivity;
import com.melnerel.wallbay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ViewPager pager = activity.findViewById(R.id.myViewPager);
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        Host.idleUntil(() -> tabs.stream().allMatch(tab -> Host.loaded((RecyclerView) tab.getView())));

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.mytitle_id)).getText());
        for (int i = 0; i < tabs.size(); i++) {
            List<Object> rows = Host.rows((RecyclerView) tabs.get(i).getView());
            System.out.println("Tab " + pager.getAdapter().getPageTitle(i) + ": " + rows.size() + " rows");
            for (int row = 0; row < rows.size(); row++) {
                System.out.println("  " + (row + 1) + ". " + Host.describe(rows.get(row)));
            }
        }
        api.stop();
    }
}
