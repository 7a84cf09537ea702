/*
 * Holds app-wide static settings: the fixed version variant and the provider whose name goes into
 * the version string.
 */
package cn.soldalix.groups;

import cn.soldalix.groups.logic.SchoolTypeProvider;
import cn.soldalix.groups.logic.Named;

/**
 * 全局的一些配置
 */
public final class AppConfig {
    public static final Versions appVersion = Versions.TO_B;
    public static Named logicService = new SchoolTypeProvider();
}
