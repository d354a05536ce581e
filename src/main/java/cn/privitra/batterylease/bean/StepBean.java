/*
 * Holds one step's name and state for HorizontalStepView, which colors the text of states 1 and 0
 * as done and of -1 as not done.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 步骤，state 1 已完成 0 当前 -1 未开始
 */
public class StepBean {
    private String name;
    private int state;

    public StepBean(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }
}
