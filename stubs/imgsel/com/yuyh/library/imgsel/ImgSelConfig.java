/*
 * Stand-in for the image picker library com.yuyh.library.imgsel, which no registry serves:
 * the picker's settings, with only the builder calls this app makes. The stand-in picks one
 * picture from the pictures folder, so the selection, crop and camera settings are accepted
 * and not used.
 */
package com.yuyh.library.imgsel;

import android.content.Context;

public class ImgSelConfig {
    final ImageLoader loader;
    final String title;
    final int titleColor;
    final int titleBgColor;
    final int backResId;

    private ImgSelConfig(Builder builder) {
        loader = builder.loader;
        title = builder.title;
        titleColor = builder.titleColor;
        titleBgColor = builder.titleBgColor;
        backResId = builder.backResId;
    }

    public static class Builder {
        private final ImageLoader loader;
        private String title;
        private int titleColor;
        private int titleBgColor;
        private int backResId;

        public Builder(Context context, ImageLoader loader) {
            this.loader = loader;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            this.titleBgColor = color;
            return this;
        }

        public Builder backResId(int resId) {
            this.backResId = resId;
            return this;
        }

        /**
         * This setting and the crop, camera and count settings below are ignored, whereas the
         * library uses them to allow several picks up to maxNum, crop the chosen picture and offer
         * a camera entry.
         */
        public Builder multiSelect(boolean multiSelect) {
            return this;
        }

        public Builder rememberSelected(boolean rememberSelected) {
            return this;
        }

        public Builder btnBgColor(int color) {
            return this;
        }

        public Builder btnTextColor(int color) {
            return this;
        }

        public Builder statusBarColor(int color) {
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            return this;
        }

        public Builder maxNum(int maxNum) {
            return this;
        }

        public ImgSelConfig build() {
            return new ImgSelConfig(this);
        }
    }
}
