package cn.soldalix.groups.util;

/**
 * 能自己处理返回键的内容 Fragment（Activity 的 onBackPressed 经 ViewUtil.isContentFragmentReady 询问它）。
 */
public interface BackHandleFragment {

    /**
     * @return true 表示返回键已被处理，Activity 不再关闭
     */
    boolean handleBackPressed();
}
