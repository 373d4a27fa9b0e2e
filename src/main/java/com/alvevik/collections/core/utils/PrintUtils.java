/*
 * Prints a collection by rendering it as HTML in an off-screen WebView and starting a system print
 * job once the page has loaded. The provider supplies the title, a message and the text of each
 * item, and these are inserted into the markup unescaped. The returned WebView is the one that
 * carries out the print when loading finishes.
 */
package com.alvevik.collections.core.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.PrintProvider;

import java.util.List;

public class PrintUtils {

	private static String logTag = "PrintUtils";

	/**
	 * PrintManager and WebView print adapters exist only from KitKat onwards.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static PrintJob printWebView(WebView webView, Context context) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) context
				.getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// The job name shown in the print queue, for example "<app name> Document".
		String jobName = context.getString(R.string.app_name) + " Document";

		// Create a print job with name and adapter instance
		return printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());
	}

	public static WebView buildPrintWebView(final Context context,
	                                        Collection collection,
	                                        List<Item> items,
	                                        PrintProvider provider) {
		WebView webView = new WebView(context);
		// The client must be set before the HTML is loaded, or the finished-loading callback that
		// starts printing could be missed.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load any navigation itself instead of handing
				// it to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(logTag, "page finished loading " + url);
				PrintUtils.printWebView(view, context);
			}
		});
		StringBuilder document = new StringBuilder();
		document.append("<html><body><h1>");
		document.append(provider.getPrintTitle());
		document.append("</h1><p>");
		document.append(provider.getPrintMessage());
		document.append("</p>");
		// Each item becomes its own paragraph followed by a horizontal rule; an empty list prints
		// only the title and message.
		for (Item item: items) {
			document.append("<p>");
			document.append(provider.getPrintItem(item));
			document.append("</p>");
			document.append("<hr />");
		}
		document.append("</p></body></html>");
		// With a null base URL, relative links or images in the provider's HTML have nothing to
		// resolve against.
		webView.loadDataWithBaseURL(null, document.toString(), "text/HTML", "UTF-8", null);

		return webView;
	}
}
