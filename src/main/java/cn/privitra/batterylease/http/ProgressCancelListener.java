/*
 * A single no-argument callback fired when progress is cancelled.
 */
package cn.privitra.batterylease.http;

/**
 * desc   : 进度取消监听
 */

public interface ProgressCancelListener {
    void onCancelProgress();
}
