/*
 * Callback for raw download progress: bytes read, total length and a done flag.
 */
package cn.privitra.batterylease.util.image.imageloader.glideprogress;

interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
