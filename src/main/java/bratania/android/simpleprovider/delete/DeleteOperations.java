package bratania.android.simpleprovider.delete;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.net.Uri;

/**
 * Provides some methods to create {@link ContentProviderOperation} for
 * deleting records in a {@link ContentProvider}.
 */
public final class DeleteOperations
{

    /**
     * Shortcut for {@code newDeleteWithSelectionArgs(uri, selection, null)}.
     * 
     * @param uri
     *            the URI of content provider.
     * @param selection
     *            the text with SQL-like format after {@code WHERE}.
     * @return the {@link Builder}.
     * @see {@link ContentProviderOperation#newDelete(Uri)}.
     */
public static Builder newDeleteWithSelection(Uri uri, String selection)
    {
// Null selection args means the selection text must hold literal values and no "?" placeholders.
return newDeleteWithSelectionArgs(uri, selection, null);
    }

    /**
     * Shortcut for
     * {@code ContentProviderOperation.newDelete(uri).withSelection(selection, selectionArgs)}
     * .
     * 
     * @param uri
     *            the URI of content provider.
     * @param selection
     *            the text with SQL-like format after {@code WHERE}.
     * @param selectionArgs
     *            arguments for {@code selection}.
     * @return the {@link Builder}.
     * @see {@link ContentProviderOperation#newDelete(Uri)}.
     */
public static Builder newDeleteWithSelectionArgs(
		    Uri uri,
		    String selection,
		    String[] selectionArgs)
    {
// Each "?" in the selection is replaced by the next entry of selectionArgs, in order. The builder
// is returned unbuilt so callers can chain more options before build().
return newDelete(uri).withSelection(selection, selectionArgs);
    }

    /**
     * See
     * {@link ContentProviderOperation#newDelete(android.net.Uri)}.
     * 
     * @param url
     *            the URI of content provider.
     * @return the {@link Builder}.
     */
public static Builder newDelete(Uri url)
    {
// Returns the builder rather than the operation so callers can add a selection or other options.
return ContentProviderOperation.newDelete(url);
    }
}
