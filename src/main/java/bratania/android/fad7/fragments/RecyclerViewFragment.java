package bratania.android.fad7.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose view is a vertical {@link RecyclerView}. It starts with an empty argument
 * bundle, so subclasses can put their arguments in right after creating it.
 */
public class RecyclerViewFragment extends Fragment {

    public RecyclerViewFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        ((RecyclerView) getView()).setAdapter(adapter);
    }

}
