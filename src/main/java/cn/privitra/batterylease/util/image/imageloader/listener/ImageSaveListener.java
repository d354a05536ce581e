/*
 * Callback that reports whether saving an image succeeded or failed.
 */
package cn.privitra.batterylease.util.image.imageloader.listener;

/**
 * desc:   图片保存监听
 */

public interface ImageSaveListener {

    void onSaveSuccess();
    void onSaveFail();
}
