/*
 * Shows a fixed HTML message in a TextView. The activity is reached through the intent that
 * MainActivity hands to PirateService.
 */
package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.fad7.utils.Views;

public class ActivityPirate extends BaseActivity {

    public static Intent newIntent(Context context) {
        // makeMainActivity gives an ACTION_MAIN intent with the launcher category, aimed at this
        // class.
        return Intent.makeMainActivity(new ComponentName(context, ActivityPirate.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        with(this, getIntent())
                .setLayout(R.layout.activity_pirate);

        super.onCreate(savedInstanceState);

        ((TextView) Views.findById(this, R.id.text_msg))
                .setText(Html.fromHtml(getString(R.string.html_msg_pirate_info)));
    }

}
