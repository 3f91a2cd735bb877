/*
 * Lets the user search subscription targets from a toolbar search view and subscribe to one by
 * tapping it. Each query change longer than two characters starts a SearchSubscriptionsTask. When
 * that task gets status 200, it replaces the contents of mListItems and refreshes the adapter.
 * Tapping a result starts an EditSubscriptionsTask with the item's id, which shows a progress
 * dialog and finishes the activity with RESULT_OK on status 200. Back, home and collapsing the
 * search all finish with RESULT_CANCELED. The subscription counts come from intent extras or saved
 * state and are saved again on each state save.
 */
package de.evrono.appjobber;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.EditSubscriptionsRequest;
import de.evrono.appjobber.api.EditSubscriptionsResponse;
import de.evrono.appjobber.api.SearchSubscriptionsRequest;
import de.evrono.appjobber.api.SearchSubscriptionsResponse;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class SubscribeAlertsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {


    /**
     * The adapter wraps this list directly, so clearing and refilling it, then calling
     * notifyDataSetChanged, is what updates the screen. Both happen only in onPostExecute, on the
     * main thread.
     */
    private final List<SearchResult> mListItems = new Vector<>();
    private ArrayAdapter<SearchResult> mAdapter;
    private int mCurrentSubs;
    /**
     * Counts supplied by the caller. If the intent has extras, a missing key gives 0 current and
     * 10 maximum. With no extras at all, both stay at 0.
     */
    private int mMaxSubs = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_alerts);

        // setup actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // restore states
        if (savedInstanceState != null) {
            mCurrentSubs = savedInstanceState.getInt("currentSubs");
            mMaxSubs = savedInstanceState.getInt("maxSubs");
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            mCurrentSubs = getIntent().getExtras().getInt("currentSubs", 0);
            mMaxSubs = getIntent().getExtras().getInt("maxSubs", 10);
        }

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mListItems);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    /**
     * The list is looked up by id on every call instead of being cached in a field.
     */
    private ListView getListView() {
        return findViewById(R.id.list);
    }

    private void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentSubs", mCurrentSubs);
        outState.putInt("maxSubs", mMaxSubs);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.job_alerts_menu, menu);
        final MenuItem search = menu.findItem(R.id.search);
        // The search view is expanded as soon as the menu is built. Collapsing it is treated as
        // leaving the screen.
        search.expandActionView();
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search, for example with the toolbar's collapse control, cancels
                // the whole screen rather than just closing the search field.
                SubscribeAlertsActivity.this.setResult(RESULT_CANCELED);
                SubscribeAlertsActivity.this.finish();
                return true;
            }
        });

        SearchView sv = (SearchView) search.getActionView();
        sv.setQueryHint(getString(R.string.search_hint));
        sv.setIconified(false);
        sv.setIconifiedByDefault(false);
        sv.requestFocusFromTouch();
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the default SearchView handling; searches
                // run only from text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries of three or more characters trigger a search, so "ab" does nothing and
                // "abc" starts a request. Every further keystroke starts another task.
                if (newText.length() > 2) {
                    SearchSubscriptionsTask task = new SearchSubscriptionsTask();
                    task.execute(new SearchSubscriptionsRequest(newText));
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap sends one subscription request for that item's id, and the activity stays open
        // until the server answers.
        SearchResult item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }
        // send subs and wait for server
        new EditSubscriptionsTask(this).execute(new EditSubscriptionsRequest(item.id));

    }

    /**
     * ArrayAdapter shows each row through toString, so the name is the visible text and the id is
     * sent when the row is tapped.
     */
    private class SearchResult {
        public final String name;
        public final int id;

        SearchResult(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The task is static and holds the activity only through a WeakReference, so a running request
     * does not keep a closed activity alive. If the activity is gone, the request is skipped and
     * the result is ignored.
     */
    private static class EditSubscriptionsTask extends AsyncTask<EditSubscriptionsRequest, Void, EditSubscriptionsResponse> {
        private ProgressDialog dialog;
        private WeakReference<SubscribeAlertsActivity> activityWeakReference;

        EditSubscriptionsTask(SubscribeAlertsActivity context) {
            activityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = activityWeakReference.get();
            if(context != null) {
                dialog = ProgressDialog.show(context, null, context.getString(R.string.add_location));
            }
        }

        @Override
        protected EditSubscriptionsResponse doInBackground(EditSubscriptionsRequest... requests) {
            Context context = activityWeakReference.get();
            if(context != null) {
                try {
                    return (EditSubscriptionsResponse) AppJobberApi.get(context).execute(requests[0]);
                } catch (ApiException e) {
                    Log.e("evrono", "EditSubscriptionsTask failed", e);
                }
            }
            // Null means the API call failed or the activity was already gone. onPostExecute
            // reports it as a network error.
            return null;
        }

        @Override
        protected void onPostExecute(EditSubscriptionsResponse editSubscriptionsResponse) {
            SubscribeAlertsActivity activity = activityWeakReference.get();
            if(activity == null) {
                return;
            }
            if(dialog != null) {
                // The dialog is dismissed only while the activity window is still alive, since
                // dismissing it on a finishing or destroyed activity can fail.
                if(dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
            }
            if (editSubscriptionsResponse != null) {
                // Any status other than 200 keeps the activity open and shows the server's
                // message.
                if (editSubscriptionsResponse.getStatus() == 200) {
                    // success, go back to the calling activity
                    activity.setResult(RESULT_OK);
                    activity.finish();
                } else {
                    // failed
                    Toast.makeText(activity, editSubscriptionsResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * This task is a non-static inner class and touches the outer list, adapter and views directly
     * in onPostExecute.
     */
    private class SearchSubscriptionsTask extends AsyncTask<SearchSubscriptionsRequest, Void, SearchSubscriptionsResponse> {

        @Override
        protected SearchSubscriptionsResponse doInBackground(SearchSubscriptionsRequest... search) {
            try {
                return (SearchSubscriptionsResponse) AppJobberApi.get(SubscribeAlertsActivity.this).execute(search[0]);
            } catch (ApiException e) {
                // An ApiException becomes null, which onPostExecute turns into the network-error
                // toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(SearchSubscriptionsResponse results) {
            super.onPostExecute(results);
            if (results != null) {
                switch (results.getStatus()) {
                    case 200:
                        // successfull search, update subs and list
                        for (int i = 0; i < mListItems.size(); i++) {
                            getListView().setItemChecked(i, false);
                        }
                        mListItems.clear();

                        for (Pair<Integer, String> p : results.subs) {
                            // Each pair holds the id first and the name second.
                            mListItems.add(new SearchResult(p.second, p.first));
                        }

                        mAdapter.notifyDataSetChanged();

                        break;
                    // Status 403 is reported as an expired login rather than a network error.
                    case 403:
                        Toast.makeText(SubscribeAlertsActivity.this, R.string.login_expired, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(SubscribeAlertsActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                Toast.makeText(SubscribeAlertsActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
