package cn.soldalix.groups.logic;

/**
 * 选项状态
 * <p/>
 */
public interface OptionState {

    /**
     * Selected and enabled are separate flags; nothing here ties one to the other.
     */
    boolean isSelected();
    boolean isEnabled();
}
