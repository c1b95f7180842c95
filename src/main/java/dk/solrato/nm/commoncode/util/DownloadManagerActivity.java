package dk.solrato.nm.commoncode.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * Hands a URL to Android's DownloadManager, which fetches it with a visible notification.
 */
public class DownloadManagerActivity
{
	public DownloadManagerActivity(Context context, String url)
	{
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle("Tilbud");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
