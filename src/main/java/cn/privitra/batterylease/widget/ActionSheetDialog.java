/*
 * Builds a dialog anchored to the bottom of the screen, made of stacked text rows: builder creates
 * the dialog and its vertical container, each addSheetItem appends a row with a divider before
 * every row after the first, and show displays it at full width. builder must be called before the
 * other methods, since they use the dialog and container it creates. Tapping a row closes the
 * dialog and reports that row's number, counting from 1.
 */
package cn.privitra.batterylease.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * desc   : 底部弹出的选项菜单，点击某项后关闭并回调该项的序号（从 1 开始）
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout llContent;
    /**
     * Counts the rows added so far; the next row's number is this value plus one.
     */
    private int itemCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setBackgroundColor(Color.WHITE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(llContent);
        dialog.setCancelable(true);
        // Back presses and outside taps close the dialog without calling any listener.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        //去掉对话框主题背景自带的边距，内容才能贴住屏幕两边
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    /**
     * 添加一项，which 为该项的序号，第一项为 1
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
                                          final OnSheetItemClickListener listener) {
        // Captured per row so each click reports its own number: three calls give rows 1, 2 and 3,
        // with dividers before rows 2 and 3, five children in all.
        final int which = ++itemCount;
        if (which > 1) {
            View divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
            // The height is 1 pixel, not 1 dp, so the divider stays a hairline on any screen
            // density.
            llContent.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(Color.parseColor(color.getName()));
        textView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                context.getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so a listener that opens another dialog or
                // screen does so after this one has started closing.
                dialog.dismiss();
                listener.onClick(which);
            }
        });
        llContent.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        dialog.show();
        // 宽度需在 show 之后设置才能铺满屏幕
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public enum SheetItemColor {
        Blue("#037BFF");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
