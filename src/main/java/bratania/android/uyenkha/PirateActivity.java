/*
 * Shows one screen: a layout whose text view is filled with an HTML-formatted message resource.
 * PirateService checks that this activity exists, is enabled and is not exported.
 */
package bratania.android.uyenkha;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import bratania.android.resources.ResourceHelper;

public class PirateActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById searches the inflated view tree.
        setContentView(ResourceIds.ActivityRes.uk_633e9b67__activity__pirate);
        ((TextView) findViewById(ResourceIds.TextRes.uk_633e9b67__text__info))
                .setText(ResourceHelper.getHtmlString(this, ResourceIds.HtmlRes.uk_633e9b67__html__msg_pirate_info));
    }
}
