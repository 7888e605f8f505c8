package bratania.android.fad7.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the page at a URI, such as a content URI, in a {@link WebView}.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URI = WebViewFragment.class.getName() + ".URI";

    /**
     * Keeps the URI in the arguments, so it is loaded again when the fragment is re-created.
     */
    public WebViewFragment setUri(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new WebView(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Uri uri = getArguments().getParcelable(ARG_URI);
        ((WebView) view).loadUrl(uri.toString());
    }
}
