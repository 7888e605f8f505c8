package app.providers;

import bratania.android.hutieu.ShareProvider;

/**
 * Shares the codebook's raw files (its pages and sources) with the app's own views and other apps.
 */
public class CodebookProvider extends ShareProvider {

}
