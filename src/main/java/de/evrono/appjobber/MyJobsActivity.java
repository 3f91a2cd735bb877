package de.evrono.appjobber;

import android.os.Bundle;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.evrono.appjobber.fragments.MyJobsFinishedFragment;
import de.evrono.appjobber.fragments.MyJobsRunningFragment;
import de.evrono.appjobber.fragments.MyJobsWaitingFragment;
import de.evrono.appjobber.model.ProfileInformation;

public class MyJobsActivity extends NavigationDrawerActivity {
    private NonSwipeViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.myjobs_activity);
        int pageToOpenIndex = 0;
        if(getIntent() != null && getIntent().getExtras() != null){
            Bundle b = getIntent().getExtras();
            if(b.containsKey("profile")){
                mProfile = (ProfileInformation) b.getSerializable("profile");
            }
            pageToOpenIndex = b.getInt("page",0);
        }
        createNavigationDrawer();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.reports_menu_title);
        }

        this.mViewPager = findViewById(R.id.viewpager);

        if(mViewPager != null) {
            mViewPager.setOffscreenPageLimit(2);
            setupViewPager();


            // Finally, ensure that we're showing the page intended to be shown.
            mViewPager.setCurrentItem(pageToOpenIndex, false);
        }
    }

    private void setupViewPager() {
        // Set up the Adapter, send the last argument to receive fragment pauses/resumes
        ViewPagerAdapter adapter = new ViewPagerAdapter(
                getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(new MyJobsRunningFragment(), getString(R.string.myjobs_fragment_running));
        adapter.addFragment(new MyJobsWaitingFragment(), getString(R.string.myjobs_fragment_checking));
        adapter.addFragment(new MyJobsFinishedFragment(), getString(R.string.myjobs_fragment_completed));

        mViewPager.setAdapter(adapter);
        final TabLayout tabs = findViewById(R.id.tabs);

        // Set the tabbar. When one tab is currently selected, the view pager is showing
        // the corresponding fragment. By clicking a tab, the view pager will scroll to that fragment.
        if(tabs != null) {
            tabs.setupWithViewPager(mViewPager);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mViewPager.setMapFragment(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void goToMyJobs(int index) {
        closeDrawer();
        // Go to the given page by index if it exists
        mViewPager.setCurrentItem(index, true);
    }

}
