/*
 * Callback that receives image load progress as int byte counts, read and total.
 */
package cn.privitra.batterylease.util.image.imageloader.glideprogress;

public interface ProgressUIListener {

    void update(int bytesRead, int contentLength);
}
