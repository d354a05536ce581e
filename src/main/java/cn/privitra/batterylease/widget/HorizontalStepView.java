/*
 * Lays out a row of steps, each an icon above a name, with a weighted line between neighbours.
 * Each setter stores one setting and calls rebuild, which discards all children and recreates them
 * from the steps list and the current colors, icons and text size. A chain of setters therefore
 * rebuilds once per call, and only the last result remains. The steps list is kept by reference,
 * so later edits to it show only after the next setter call.
 */
package cn.privitra.batterylease.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privitra.batterylease.bean.StepBean;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 横向步骤条，每步一个图标加名称，步骤之间一条细线。
 * 图标：state 1 完成图标，0 默认图标（当前步骤），-1 提醒图标；
 * 文字：state 1、0 用完成色，-1 用未完成色；
 * 连线：左边步骤已完成（state 1）用完成线色，否则用未完成线色。
 * 每个 setter 保存参数后整体重建子 View。
 */
public class HorizontalStepView extends LinearLayout {
    private List<StepBean> steps = new ArrayList<>();
    private int textSize = 14;//sp
    private int completedLineColor = Color.WHITE;
    private int unCompletedLineColor = Color.GRAY;
    private int completedTextColor = Color.WHITE;
    private int unCompletedTextColor = Color.GRAY;
    /**
     * The three icons start out null, so icons show nothing until their setters are called.
     */
    private Drawable completeIcon;
    private Drawable defaultIcon;
    private Drawable attentionIcon;

    public HorizontalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public HorizontalStepView setStepViewTexts(List<StepBean> steps) {
        // Must not be null, because rebuild reads its size right away.
        this.steps = steps;
        rebuild();
        return this;
    }

    public HorizontalStepView setTextSize(int textSize) {
        this.textSize = textSize;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        this.completedLineColor = color;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorUnCompletedLineColor(int color) {
        this.unCompletedLineColor = color;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepViewComplectedTextColor(int color) {
        this.completedTextColor = color;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepViewUnComplectedTextColor(int color) {
        this.unCompletedTextColor = color;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        this.completeIcon = icon;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorDefaultIcon(Drawable icon) {
        this.defaultIcon = icon;
        rebuild();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorAttentionIcon(Drawable icon) {
        this.attentionIcon = icon;
        rebuild();
        return this;
    }

    /**
     * 移除所有子 View，按当前参数重新生成
     */
    private void rebuild() {
        removeAllViews();
        int iconSize = dp(24);
        int lineHeight = dp(1);
        for (int i = 0; i < steps.size(); i++) {
            StepBean step = steps.get(i);
            if (i > 0) {
                View line = new View(getContext());
                // The line takes the state of the step on its left: after a completed step it uses
                // the completed color, even if the step on its right has not started.
                line.setBackgroundColor(steps.get(i - 1).getState() == 1 ? completedLineColor : unCompletedLineColor);
                // Zero width with weight 1 makes the lines share equally the width left over after
                // the items: two lines split it in half.
                LayoutParams lp = new LayoutParams(0, lineHeight, 1);
                //连线对齐图标中线
                lp.topMargin = (iconSize - lineHeight) / 2;
                lp.leftMargin = dp(4);
                lp.rightMargin = dp(4);
                addView(line, lp);
            }

            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);

            ImageView icon = new ImageView(getContext());
            // Any state other than 1 or 0, not only -1, gets the attention icon.
            if (step.getState() == 1) {
                icon.setImageDrawable(completeIcon);
            } else if (step.getState() == 0) {
                icon.setImageDrawable(defaultIcon);
            } else {
                icon.setImageDrawable(attentionIcon);
            }
            item.addView(icon, new LayoutParams(iconSize, iconSize));

            TextView name = new TextView(getContext());
            name.setText(step.getName());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // Only -1 uses the not-done color, so a step with state 2 shows the attention icon
            // with done-colored text.
            name.setTextColor(step.getState() == -1 ? unCompletedTextColor : completedTextColor);
            item.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Items wrap their content and carry no weight, so only the lines stretch.
            addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private int dp(int value) {
        // The int cast truncates: 1 dp at density 1.5 is 1.5 px and becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
