// Stands in for the download callback of the volley "ext" add-on; see HttpTools.
package com.android.volley.ext;

public interface HttpCallback {
	void onStart();

	void onResult(String result);

	void onLoading(long total, long current);

	void onFinish();

	void onError(Exception e);

	void onCancelled();
}
