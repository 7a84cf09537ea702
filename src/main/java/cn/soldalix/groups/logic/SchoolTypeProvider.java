/*
 * Supplies the fixed name "School" through the Named interface.
 */
package cn.soldalix.groups.logic;

/**
 * 学校类型
 */
public final class SchoolTypeProvider implements Named {

    @Override
    public final String getName() {
        return "School";
    }

}
