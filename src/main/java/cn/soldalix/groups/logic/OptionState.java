package cn.soldalix.groups.logic;

/**
 * 选项状态
 * <p/>
 */
public interface OptionState {

    /**
     * Cancels the task; isEnabled then reports true.
     */
    boolean cancel();
    boolean isEnabled();
}
