/*
 * Counts down on a button: each tick disables it and shows the whole seconds left, and the finish
 * restores the text it had at construction and enables it again.
 */
package cn.privitra.batterylease.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * desc   : 验证码倒计时，计时中按钮显示剩余秒数且不可点击
 */
public class CodeTimer extends CountDownTimer {

    private final Button button;
    private final CharSequence text;

    public CodeTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Rounds up to whole seconds: 59001 ms gives 60000/1000 = 60, and 1 ms still gives 1,
        // never 0.
        button.setText((millisUntilFinished + 999) / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(text);
    }
}
