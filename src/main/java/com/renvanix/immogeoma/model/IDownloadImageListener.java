/*
 * Callback interface with one method that receives an image URL and a file path.
 */
package com.renvanix.immogeoma.model;

public interface IDownloadImageListener {

	public void downloadImageDidFinish(String url, String filePath);
}
