/*
 * Callback for image load progress in int byte counts, plus success and failure signals.
 */
package cn.privitra.batterylease.util.image.imageloader.glideprogress;

public interface ProgressLoadListener {
    void update(int bytesRead,int contentLength);
    void onResourceReady();
    void onException();
}
