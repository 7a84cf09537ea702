package cn.soldalix.groups.logic;

/**
 * 命名接口
 */
public interface Named {

    /**
     * 返回命名
     *
     * @return 该方法应该返回一个命名。
     */
    String getName();
}
