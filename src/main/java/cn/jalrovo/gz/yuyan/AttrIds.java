/*
 * Holds constant arrays of integer attribute resource IDs, grouped in the nested Styleable class,
 * with each array named after a span of consecutive values. The values are fixed when compiled,
 * and two of the group names point at existing arrays instead of new ones.
 */
package cn.jalrovo.gz.yuyan;

/** 自定义样式属性的资源ID */
public final class AttrIds {
    /** 各样式包含的属性ID数组，按属性ID范围命名 */
    public static final class Styleable {
        public static final int[] attrRange26To32 = {2130771994, 2130771995, 2130771996, 2130771997, 2130771998,
                2130771999, 2130772000};
        public static final int[] attrRange38To39 = {2130772006, 2130772007};
        public static final int[] attrRange33 = {2130772001};
        /** ClearableEditView 的属性（clearable、布局）与 CountEditTextView 的属性（布局） */
        public static final int[] attrGroupB = attrRange38To39, attrGroupC = attrRange33;
        public static final int[] attrRange19To25 = {2130771987, 2130771988, 2130771989, 2130771990, 2130771991,
                2130771992, 2130771993};
        public static final int[] attrRange34To37 = {2130772002, 2130772003, 2130772004, 2130772005};
        public static final int[] attrRange40To50 = {2130772008, 2130772009, 2130772010, 2130772011, 2130772012,
                2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018};
        public static final int[] attrRange0To18 = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
                2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980,
                2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
    }
}
