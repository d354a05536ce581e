/*
 * Callback fired once an image resource is ready, with its width and height.
 */
package cn.privitra.batterylease.util.image.imageloader.listener;

/**
 * desc:  资源加载完成监听
 */

public interface SourceReadyListener {
    void onResourceReady(int width, int height);
}
