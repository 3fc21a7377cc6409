/*
 * Shows every stored Media row in a RecyclerView that is the fragment's whole layout, reversed
 * from MediaDB's ID order by Utility.reverseMedia. The list is rebuilt with a new adapter on each
 * resume and each time the page becomes visible in the pager, so rows added from the other tab
 * appear on switching over.
 */
package grant.music.converter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import grant.music.converter.R;
import grant.music.converter.adapter.ConversionsAdapter;
import grant.music.converter.db.MediaDB;
import grant.music.converter.utility.Utility;

/**
 * The converted media, newest first, whose files still exist.
 */
public class ConversionsFragment extends Fragment {

    RecyclerView rv = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rv = (RecyclerView) inflater.inflate(R.layout.fragment_conversions, container, false);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rv;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadItems();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onCreateView, while rv is still null; in that case
        // the reload waits for onResume.
        if (isVisibleToUser && rv != null) {
            reloadItems();
        }
    }

    public void reloadItems() {
        // Opens a new MediaDB helper and reads all rows on the main thread on every reload.
        rv.setAdapter(new ConversionsAdapter(this, Utility.reverseMedia(new MediaDB(getActivity()).getAllMedia())));
    }
}
