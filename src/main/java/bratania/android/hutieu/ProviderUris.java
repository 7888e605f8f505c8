package bratania.android.hutieu;

import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.ProviderUtils;

/**
 * Content provider Uris.
 * 
 */
public class ProviderUris {

	public static final Uri getIdBaseUri (Context context,
			Class<? extends ContentProvider> providerClass)
	{
		return new Uri.Builder ().scheme ("content")
				.authority (ProviderUtils.getAuthority (context, providerClass))
				.appendPath ("id").build ();
	}

	public static final Uri getIdUri (Context context,
			Class<? extends ContentProvider> providerClass, int resId,
			boolean compressed)
	{
		return ProviderUris.getIdUriWithMime (context, providerClass, resId,
				compressed, null);
	}

	public static final Uri getIdUriWithMime (Context context,
			Class<? extends ContentProvider> providerClass, int resId,
			boolean compressed, String mime)
	{
		Uri.Builder result = ProviderUris.getIdBaseUri (context, providerClass)
				.buildUpon ().appendPath (Integer.toString (resId))
				.appendQueryParameter ("compressed",
						Boolean.toString (compressed));
		// A null or empty MIME type leaves the mime parameter out, and the provider then works out
		// the type itself.
		if (TextUtils.isEmpty (mime))
			return result.build ();

		return result.appendQueryParameter ("mime", mime).build ();
	}

	public static final Uri getNameUri (Context context, Class<? extends ContentProvider> providerClass,
			int resId, boolean compressed, String name, String mime)
	{
		// The name becomes the last path segment, which the provider reports as the display name;
		// res_id carries the resource to open.
		Uri.Builder result = ProviderUris.getNameBaseUri (context, providerClass)
				.buildUpon ().appendPath (name)
				.appendQueryParameter ("res_id",
						Integer.toString (resId))
				.appendQueryParameter ("compressed",
						Boolean.toString (compressed));
		if (TextUtils.isEmpty (mime))
			return result.build ();

		return result.appendQueryParameter ("mime", mime).build ();
	}

	public static final Uri getNameBaseUri (Context context,
			Class<? extends ContentProvider> providerClass)
	{
		return new Uri.Builder ().scheme ("content")
				.authority (ProviderUtils.getAuthority (context, providerClass))
				.appendPath ("name").build ();
	}
}
