package cn.privitra.batterylease.util;

/**
 * desc   : 支付结果事件，type 0 成功 -1 失败 -2 取消
 */
public class MessageEvent {

    private final int type;

    public MessageEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
