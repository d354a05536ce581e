/*
 * Stand-in for the image picker library com.yuyh.library.imgsel, which no registry serves:
 * a screen titled from the config that lists the pictures in the device's pictures folder,
 * each drawn through the config's loader. A tap returns RESULT_OK with the chosen path in the
 * "result" string-list extra; back returns RESULT_CANCELED.
 */
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImgSelActivity extends Activity {

    /** The config of the picker being started; a loader can't travel in an Intent. */
    private static ImgSelConfig pending;

    public static void startActivity(Activity activity, ImgSelConfig config, int requestCode) {
        pending = config;
        activity.startActivityForResult(new Intent(activity, ImgSelActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImgSelConfig config = pending;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(config.titleBgColor);
        ImageView back = new ImageView(this);
        back.setImageResource(config.backResId);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(config.titleColor);
        title.setTextSize(18);
        bar.addView(back);
        bar.addView(title);
        root.addView(bar);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Only files sitting directly in the public Pictures folder are listed, sorted by path,
        // whereas the library gathers pictures from the device's media store and groups them by
        // folder.
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (pictures != null) {
            Arrays.sort(pictures);
            for (final File picture : pictures) {
                if (picture.isFile()) {
                    list.addView(row(config, picture.getAbsolutePath()));
                }
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll);
        setContentView(root);
    }

    private View row(ImgSelConfig config, final String path) {
        LinearLayout row = new LinearLayout(this);
        ImageView image = new ImageView(this);
        image.setLayoutParams(new LinearLayout.LayoutParams(160, 160));
        config.loader.displayImage(this, path, image);
        TextView name = new TextView(this);
        name.setText(new File(path).getName());
        row.addView(image);
        row.addView(name);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> result = new ArrayList<>();
                result.add(path);
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
                finish();
            }
        });
        return row;
    }
}
