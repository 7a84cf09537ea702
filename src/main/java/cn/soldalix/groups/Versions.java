package cn.soldalix.groups;

/**
 * 应用的版本类别（AppConfig.appVersion）
 */
public enum Versions {
    /** 面向学校、机构的版本 */
    TO_B
}
