package cn.soldalix.groups;

/**
 * MGApp as Robolectric starts it for the start and the tests (Robolectric takes a Test-prefixed
 * subclass of the manifest's application when there is one): before MGApp.onCreate binds CoreService,
 * the host makes the service that the binding reaches, as Android does.
 */
public class TestMGApp extends MGApp {
    @Override
    public void onCreate() {
        AppHost.prepareCoreService(this);
        super.onCreate();
        AppHost.createCoreService();
    }
}
