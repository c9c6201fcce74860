package ru.zaltevio.mydss.utils;

/**
 * One entry of the navigation stack: the screen and how it was opened.
 */
public class FragmentState {
    public FragmentSystem.FragmentEnum stage;
    public FragmentSystem.TypeOpenFragment type;

    public FragmentState(FragmentSystem.FragmentEnum stage, FragmentSystem.TypeOpenFragment type) {
        this.stage = stage;
        this.type = type;
    }

    @Override
    public String toString() {
        return "FragmentState{stage=" + stage + ", type=" + type + "}";
    }
}
