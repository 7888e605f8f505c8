package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.c.f;
import android.text.Html;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.demo.R;

/**
 * Shows the HTML message from html_msg_pirate_info; MainActivity wraps newIntent() in the pending
 * intent it gives PirateService.
 */
public class ActivityPirate extends BaseActivity {

    public static Intent newIntent(Context context) {
        return f.b(new ComponentName(context, ActivityPirate.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        a(this, getIntent())
                .a(R.layout.activity_pirate);

        super.onCreate(savedInstanceState);

        ((TextView) bratania.android.fad7.b.b.a(this, R.id.text_msg))
                .setText(Html.fromHtml(getString(R.string.html_msg_pirate_info)));
    }

}
