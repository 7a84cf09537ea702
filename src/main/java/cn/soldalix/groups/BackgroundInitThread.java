/*
 * Restores the saved login through UserManager.restoreLoginInfo on its own named thread; nothing
 * runs until start is called.
 */
package cn.soldalix.groups;

import cn.soldalix.groups.logic.UserManager;

/**
 * 非主进程的初始化线程：在后台恢复登录信息（主进程在 MGApp.onCreate 中同步恢复）。
 */
final class BackgroundInitThread extends Thread {

    private final MGApp app;

    BackgroundInitThread(MGApp app) {
        super("BackgroundInitThread");
        this.app = app;
    }

    @Override
    public void run() {
        UserManager.restoreLoginInfo(app);
    }
}
