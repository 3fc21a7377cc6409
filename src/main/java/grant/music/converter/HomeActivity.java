/*
 * Hosts the app's two pages in a swipeable pager with matching tabs: page 0 is the batch converter
 * and page 1 the list of conversions. Before setting its layout, the activity stores itself in
 * HomeActivityContext's single instance. An intent carrying the "CONVERTER" extra opens on page 1.
 */
package grant.music.converter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import grant.music.converter.cache.HomeActivityContext;
import grant.music.converter.fragment.BatchConverterFragment;
import grant.music.converter.fragment.ConversionsFragment;

/**
 * The app's start: the batch converter and the conversions as two tabs.
 */
public class HomeActivity extends AppCompatActivity {

    ViewPager pager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create, so after the activity is recreated this field holds the new
        // instance.
        HomeActivityContext.instance().activity = this;
        setContentView(R.layout.activity_home);
        pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that position yet, so each page is built once and then reused.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new BatchConverterFragment() : new ConversionsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_batch_converter : R.string.tab_conversions);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // A conversion's notification opens the conversions page.
        if (getIntent().hasExtra("CONVERTER")) {
            // Switched after setupWithViewPager, so the selected tab follows the page.
            pager.setCurrentItem(1);
        }
    }
}
