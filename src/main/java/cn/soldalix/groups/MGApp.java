/*
 * Application object that sets up each process, binds the core service from the main process and
 * passes service callbacks on to registered listeners. onCreate decides whether this is the main
 * process before calling bindCoreService, which binds only there. Service intents arrive through
 * ServiceCallbackImpl and are sent to IntentListeners by action under callbackLock. Progress
 * events are posted to a HandlerThread and delivered to ProgressListeners under listenerLock.
 * Static helpers reach state through the instance set by the constructor, and they lazily build
 * and cache the request queue, user agent, version string and storage directories.
 */
package cn.soldalix.groups;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.ActivityHelper;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.VersionUpdateManager;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.ICoreService;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.util.CrashHandler;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.ProgressListener;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 整个应用前台的对象
 */
public class MGApp extends Application implements Handler.Callback {

	/**
	 * Registered in onCreate for every process and unregistered in onTerminate.
	 */
	private MediaMountReceiver mediaReceiver;
	/**
	 * Created on the first connection and reused on reconnects, so the same callback object is
	 * registered again each time.
	 */
	private ServiceCallback serviceCallback;
	/**
	 * Non-null only after bindService succeeds; bindCoreService checks it so the main process
	 * binds at most once, and onTerminate unbinds it.
	 */
	private CoreServiceConnection serviceConnection;
	/**
	 * True when a running process has this pid and a name equal to the package name; it gates both
	 * binding and the progress thread.
	 */
	private boolean isMainProcess;

	/**
	 * Two distinct objects used only as monitors, so progress listeners and intent listeners are
	 * guarded separately.
	 */
	private static final Object listenerLock = UUID.randomUUID();
	private static final Object callbackLock = UUID.randomUUID();

	// 请求队列
	private static RequestQueue requestQueue;

	/**
	 * Set by the constructor; every static helper dereferences it, so they need the Application to
	 * have been constructed.
	 */
	private static MGApp instance;

	public MGApp() {
		instance = this;
	}

	public static MGApp getInstance() {
		return instance;
	}

	// 进度回调线程
	private HandlerThread progressThread;
	/**
	 * Created on the first addProgressListener and read by handleMessage on the progress thread,
	 * always under listenerLock.
	 */
	private ArrayList<ProgressListener> progressListeners;
	/**
	 * Stays null outside the main process, because bindCoreService creates the thread only there.
	 */
	private Handler progressHandler;

	/**
	 * Set on connect and cleared on disconnect under the MGApp monitor; it is null until the
	 * asynchronous bind completes.
	 */
	private ICoreService service;
	/**
	 * Stops repeated connect or disconnect callbacks from acting twice.
	 */
	private boolean serviceBound;

	// 数据回调回掉<key=Intent.getAction(),value=listeners>
	private HashMap<String, List<IntentListener>> intentListeners;
	// listeners关联的key<key=IntentListener,value=keys>
	private HashMap<IntentListener, List<String>> listenerKeys;

	/**
	 * Weak so a destroyed activity can be collected; readers treat a cleared reference as no
	 * current activity.
	 */
	private static WeakReference<Activity> currentActivity;

	private static String userAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.init(this);
		NetworkUtils.init(this);
		Logger.checkStorage();
		Logger.info("MGAppEvent", "onCreate()");

		// A process counts as main only if its pid matches and its name equals the package name,
		// so processes of this app running under other names are treated as secondary.
		String packageName = getPackageName();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> apps = am.getRunningAppProcesses();
		int myPid = android.os.Process.myPid();
		boolean mainProcess = false;
		for (RunningAppProcessInfo app : apps) {
			if ((app.pid == myPid)
					&& (StringUtils.equalsNullSafe(app.processName, packageName))) {
				mainProcess = true;
				break;
			}
		}
		isMainProcess = mainProcess;
		// Must run after isMainProcess is set, because bindCoreService binds and starts the
		// progress thread only in the main process; every process still reaches startService.
		bindCoreService();

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "cn.jalrovo.gz.yuyan"));

		mediaReceiver = new MediaMountReceiver();
		mediaReceiver.registerMediaReceiver(this);

		if (mainProcess) {

			// Main-process setup: restore the saved login, log display and version details, and
			// upload the previous crash log when storage is available.
			UserManager.restoreLoginInfo(this);

			DisplayMetrics dms = getResources().getDisplayMetrics();
			StringBuilder sb = new StringBuilder();
			sb.append("SDK=").append(Build.VERSION.SDK_INT).append(", ");
			sb.append("Release=").append(Build.VERSION.RELEASE)
					.append(", ");
			sb.append("Density=").append(dms.density).append(", ");
			sb.append("Width=").append(dms.widthPixels).append(", ");
			sb.append("Height=").append(dms.heightPixels).append(", ");
			sb.append("ScaledDensity=").append(dms.scaledDensity)
					.append(", ");
			sb.append("xdpi=").append(dms.xdpi).append(", ");
			sb.append("ydpi=").append(dms.ydpi).append(", ");
			sb.append("DensityDpi=").append(dms.densityDpi);
			Log.i("SystemInfo", sb.toString());

			PackageManager pm = getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				Log.d("VersionInfo",
						String.format("%1$s %2$d", info.versionName,
								info.versionCode));
			} catch (NameNotFoundException e) {
			}

			if (NetworkUtils.isStorageAvailable()) {
				File log = CrashHandler.getLogFile("cn.jalrovo.gz.yuyan");
				new VersionUpdateManager(this).uploadCrashLog(log);
			}

		} else {
			// Secondary processes hand their initialisation to a separate thread instead.
			new BackgroundInitThread(this).start();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Fields are nulled after release so a repeated call does nothing.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}

		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	public static void onLaunch() {
	}

	public static void onCleared() {
	}

	public static void onQuit() {
	}

	/**
	 * 进入登录页面的Intent
	 * 
	 * @param context
	 *            上下文信息
	 * @return 登录页面的Intent
	 */
	public static Intent getLoginIntent(Context context) {
		return Login.createClearTopIntent(context);
	}

	public static Intent getMainIntent(Context context) {
		return Main.createIntent(context);
	}

	/**
	 * 添加进度回调
	 * 
	 * @param listener
	 *            监听者
	 */
	public synchronized static void addProgressListener(
			ProgressListener listener) {
		synchronized (listenerLock) {
			// The class monitor from synchronized static is held as well; the list is created
			// lazily and duplicates are skipped by contains.
			ArrayList<ProgressListener> l = instance.progressListeners;
			if (l == null) {
				l = new ArrayList<ProgressListener>();
				instance.progressListeners = l;
			}

			if (!l.contains(listener)) {
				l.add(listener);
			}
		}
	}

	/**
	 * 添加Intent(主要是数据状态改变)回调
	 * 
	 * @param listener
	 *            监听者
	 * @param key
	 *            关注的key
	 */
	public synchronized static void addIntentListener(
			IntentListener listener, String key) {
		synchronized (callbackLock) {
			// Two maps mirror each other, key to listeners and listener to keys, so removal by
			// listener does not need to scan every key.
			HashMap<String, List<IntentListener>> listeners = instance.intentListeners;
			if (listeners == null) {
				listeners = new HashMap<String, List<IntentListener>>();
				instance.intentListeners = listeners;
			}

			HashMap<IntentListener, List<String>> keyListeners = instance.listenerKeys;
			if (keyListeners == null) {
				keyListeners = new HashMap<IntentListener, List<String>>();
				instance.listenerKeys = keyListeners;
			}

			// 对key来说
			List<IntentListener> list = listeners.get(key);
			if (list == null) {
				list = new ArrayList<IntentListener>();
				listeners.put(key, list);
			}
			// There is no duplicate check: registering the same listener twice for one key
			// delivers each intent to it twice and records the key twice in its key list.
			list.add(listener);

			// 对listener来说
			List<String> keyList = keyListeners.get(listener);
			if (keyList == null) {
				keyList = new ArrayList<String>();
				keyListeners.put(listener, keyList);
			}
			keyList.add(key);
		}
	}

	/**
	 * 移除当前监听者所有的回调
	 * 
	 * @param listener
	 *            监听者
	 */
	public synchronized static void removeIntentListeners(IntentListener listener) {
		synchronized (callbackLock) {
			HashMap<IntentListener, List<String>> keyListeners = instance.listenerKeys;
			if (keyListeners == null) {
				return;
			}

			// 对listener来说
			List<String> keyList = keyListeners.get(listener);
			// The listener's entry is dropped first, then the listener is removed from each key's
			// list; a key recorded twice causes two removals, matching the two additions. Key
			// lists left empty stay in the map.
			keyListeners.remove(listener);
			if (keyList != null && !keyList.isEmpty()) {
				HashMap<String, List<IntentListener>> listeners = instance.intentListeners;
				if (listeners == null) {
					return;
				}

				// 对Key来说
				for (String key : keyList) {
					List<IntentListener> list = listeners.get(key);
					if (list != null) {
						list.remove(listener);
					}
				}
			}
		}
	}

	/**
	 * 移除指定的进度回调
	 * 
	 * @param listener
	 *            监听者
	 */
	public synchronized static void removeProgressListener(
			ProgressListener listener) {

		synchronized (listenerLock) {
			ArrayList<ProgressListener> listeners = instance.progressListeners;
			if (listeners != null) {
				// Removing a listener that is not present leaves the list unchanged.
				listeners.remove(listener);
			}
		}
	}

	/**
	 * 设置当前Activity
	 */
	public static void setCurrentActivity(Activity activity) {
		WeakReference<Activity> current = currentActivity;
		// The reference is replaced only when the activity differs from the held one, which
		// includes the case where the old one was collected and get() returns null.
		if ((current == null) || (current.get() != activity)) {
			currentActivity = new WeakReference<Activity>(activity);
		}

		ICoreService s = instance.service;
		if (s != null) {
			try {
				// Tells the service which component to target; any failure, including a remote
				// error, is ignored so the activity change still goes through.
				s.setCallbackComponent(activity.getComponentName());
			} catch (Exception e) {
			}
		}
	}

	public static void notifyActivityChanged(Activity activity) {
		ActivityHelper.notifyActivity(activity);
	}

	/**
	 * Activity是否已经启动，但是不一定是否已经可以交互
	 */
	public static boolean isCurrentActivityRunning() {
		WeakReference<Activity> ref = currentActivity;
		if (ref == null) {
			return false;
		}

		Activity activity = ref.get();
		if (activity == null) {
			return false;
		}

		// Only the two base activity classes expose isStarted; any other activity type is reported
		// as not running.
		if (activity instanceof MGBaseActivity) {
			return ((MGBaseActivity) activity).isStarted();
		} else if (activity instanceof MGBaseFragmentActivity) {
			return ((MGBaseFragmentActivity) activity).isStarted();
		}

		return false;
	}

	/**
	 * Activity当前状态
	 */
	public static int getCurrentActivityState() {
		WeakReference<Activity> ref = currentActivity;
		if (ref == null) {
			return 0;
		}

		Activity activity = ref.get();
		if (activity == null) {
			return 0;
		}

		// Returns 1 when resumed, 2 when started but not resumed, 3 when not started, and 0 when
		// there is no current activity or it is not one of the base classes; resumed is tested
		// first.
		if (activity instanceof MGBaseActivity) {
			MGBaseActivity a = (MGBaseActivity) activity;
			if (a.isResumed()) {
				return 1;
			} else if (!a.isStarted()) {
				return 3;
			} else {
				return 2;
			}
		} else if (activity instanceof MGBaseFragmentActivity) {
			MGBaseFragmentActivity a = (MGBaseFragmentActivity) activity;
			if (a.isResumed()) {
				return 1;
			} else if (!a.isStarted()) {
				return 3;
			} else {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * 请求头信息
	 */
	public static Map<String, String> getHeaders() {
		return null;
	}

	public synchronized static String getUserAgent() {
		if (userAgent == null) {
			MGApp app = instance;
			String identify = app.getPackageName();
			// The app id is the package name after its first dot, e.g. a.b.c gives b.c, and a name
			// with no dot is used whole (index -1); the result looks like A-<device id>(b.c) and
			// is cached.
			int index = identify.indexOf('.');
			String app_id = identify.substring(index + 1);
			userAgent = String.format("A-%s(%s)",
					getDeviceIdentifier(app), app_id);
		}

		return userAgent;
	}

	/**
	 * 获取网络访问对象
	 */
	public synchronized static RequestQueue getRequestQueue() {
		// Built once under the class lock: a Volley queue with a disk cache in cache/volley, using
		// the version string as the HTTP client's agent; start() launches its dispatcher threads.
		if (requestQueue == null) {
			Context context = instance;
			File cacheDir = new File(context.getCacheDir(), "volley");
			String agent = getVersionInfo(context);
			HttpClientStack stack = new HttpClientStack(AndroidHttpClient.newInstance(agent));
			BasicNetwork network = new BasicNetwork(stack);
			requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network);
			requestQueue.start();
		}
		return requestQueue;
	}

	/**
	 * 获取设备唯一标识
	 */
	public static String getDeviceIdentifier(Context context) {
		String id = getDeviceId(context);
		// Ids longer than two characters made of one repeated character, such as 000000000000000,
		// are discarded; null, blank or discarded ids fall back to the Android ID.
		if (id != null && id.length() > 2
				&& Pattern.matches("([a-zA-z0-9])(\\1)*", id)) {
			id = null;
		}
		return StringUtils.isBlank(id) ? getAndroidId(context) : id;
	}

	private static File publicDir;

	private static File getAppPublicDir() {
		// Double-checked lazy creation; if storage is unavailable publicDir stays null and the
		// next call tries again.
		if (publicDir == null) {
			// 目录不是马上创建的, 而是用到的时候才创建
			synchronized (MGApp.class) {
				if (publicDir == null && NetworkUtils.isStorageAvailable()) {
					File dir = Environment.getExternalStorageDirectory();
					File public_dir = new File(dir, "cn.jalrovo.gz.yuyan");
					public_dir.mkdirs();
					publicDir = public_dir;
				}
			}
		}

		return publicDir;
	}

	private static File externalFilesDir;

	private static File getExternalFilesDir() {
		// Builds Android/data/<package>/files on external storage by hand; it is used only on
		// releases older than FROYO.
		if (externalFilesDir == null) {
			// 目录不是马上创建的, 而是用到的时候才创建
			synchronized (MGApp.class) {
				if (externalFilesDir == null) {
					File dir = Environment.getExternalStorageDirectory();
					dir = new File(dir, "Android/data");
					dir = new File(dir, instance.getPackageName());
					dir = new File(dir, "files");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					externalFilesDir = dir;
				}
			}
		}

		return externalFilesDir;
	}

	/**
	 * 获取外部文件目录
	 */
	private static File getExternalSubdir(String dir) {
		File f;
		// From FROYO on, the framework's getExternalFilesDir(type) is used, and it returns null
		// when external storage is unavailable, so callers of these directory getters must handle
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			f = instance.getExternalFilesDir(dir);
			NetworkUtils.prepareDir(f);
		} else {
			f = getExternalFilesDir();
			if (f == null) {
				Logger.warn("MGApp", "external files dir is Null.");
			} else {
				f = new File(f, dir);
				if (!f.exists()) {
					f.mkdirs();
				}

				NetworkUtils.prepareDir(f);
			}
		}

		return f;
	}

	/**
	 * 获取图片目录
	 */
	public static File getImageDir() {
		return getExternalSubdir("image");
	}
	
	/**
	 * 获取公共图片目录
	 */
	public static File getImagesDir() {
		File f;
		// Null when the public directory is unavailable because storage is not available.
		File dir = getAppPublicDir();
		if (dir == null) {
			f = null;
		} else {
			f = new File(dir, "Xiaolaba-Images");
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return f;
	}
	
	/**
	 * 获取声音文件目录
	 */
	public static File getAudioDir() {
		return getExternalSubdir("audio");
	}

	/**
	 * 获取欢迎封面图片目录
	 */
	public static File getWelcomeCoverDir() {
		return getExternalSubdir("welcomeCover");
	}

	/**
	 * 获取文件分享文件目录
	 */
	public static File getFileDir() {
		return getExternalSubdir("file");
	}

	/**
	 * 获取文件缓存目录（应用内部缓存下的 file 目录）
	 */
	public static File getFileCacheDir() {
		// Lives under the internal cache, so unlike the external subdirectories it never depends
		// on external storage.
		File f = new File(instance.getCacheDir(), "file");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/**
	 * 获取内容分享文件目录
	 */
	public static File getShareDir() {
		return getExternalSubdir("share");
	}

	public static File getPublicDir() {
		return getAppPublicDir();
	}
	private static String versionInfo;
	public static synchronized String getVersionInfo(Context context) {
		// Cached after the first success; if package info is missing nothing is cached and null is
		// returned, so the next call retries.
		if (versionInfo == null) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				String versionName = info.versionName;
				// The version name is cut at its first space, e.g. 2.3.1 beta becomes 2.3.1.
				int i = versionName.indexOf(' ');
				if (i >= 0) {
					versionName = versionName.substring(0, i);
				}

				String model = Build.MODEL;
				// Models made only of ASCII letters, digits, space and the listed punctuation are
				// kept as they are; any other character triggers a rewrite of each character.
				if (model != null && model.length() > 0
						&& !Pattern.matches("[a-zA-Z0-9 ~!@#$%^&*()\\-+=\\[\\]{};:,.<>?/]+", model)) {
					char[] ca = model.toCharArray();
					StringBuilder builder = new StringBuilder();
					for (i = 0; (i < model.length()); i++) {
						Character.UnicodeBlock ub = Character.UnicodeBlock.of(ca[i]);
						if (ub == Character.UnicodeBlock.BASIC_LATIN) {
							builder.append(ca[i]);
						} else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
							builder.append((char) (ca[i] - 0xfee0));
						} else {
							builder.append(("\\u" + Integer.toHexString((short) ca[i] & 0xffff)).toLowerCase());
						}
					}

					model = builder.toString();
				}

				if (model == null) {
					model = "";
				}

				// Example result:
				// version=[Name(2.3.1_42)/Android(4.4)];screen=[w:720,h:1280];info=[identify:<package>];model=[<model>].
				versionInfo = String.format(
						"version=[%s(%s_%d)/Android(%s)];"
								+ "screen=[w:%d,h:%d];info=[identify:%s];"
								+ "model=[%s]",
						AppConfig.logicService.getName(), versionName, info.versionCode,
						Build.VERSION.RELEASE, dm.widthPixels,
						dm.heightPixels, info.packageName, model);
			} catch (NameNotFoundException e) {
			}

		}

		return versionInfo;
	}

	private static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			// Exceptions, such as a security exception when phone permission is lacking, are
			// logged and turn into a null id.
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Logger.error("MGApp", "getDeviceId error", e);
		}
		return deviceId;
	}

	private static String getAndroidId(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.error("MGApp", "getAndroidId error", e);
		}
		return androidId;
	}

	private synchronized ICoreService getServiceInstance() {
		// bindService completes asynchronously, so the call that triggers a bind still returns
		// null; the service appears after onServiceConnected, which broadcasts the bind change.
		if (service == null) {
			bindCoreService();
		}
		return service;
	}

	public static ICoreService getService() {
		return instance.getServiceInstance();
	}

	/**
	 * 服务未连接时重新绑定核心服务
	 */
	public final synchronized void ensureServiceBound() {
		if (service == null) {
			bindCoreService();
		}
	}

	private final class CoreServiceConnection implements ServiceConnection {

		/**
		 * Sent on both connect and disconnect so receivers can read getService again.
		 */
		private void broadcastBindChanged() {
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(MGApp.this);
			Intent i = new Intent("cn.jalrovo.gz.yuyan.action.SERVICE_BIND_CHANGED");
			lbm.sendBroadcast(i);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.info("MGAppEvent", "onServiceConnected()");

			synchronized (MGApp.this) {
				// 防止重复调用
				if (serviceBound) {
					return;
				}
				serviceBound = true;

				// Stored and registered while holding the MGApp monitor, so getService callers
				// wait until callback registration has been attempted.
				service = ICoreService.Stub.asInterface(binder);

				ServiceCallback callback = serviceCallback;
				if (callback == null) {
					callback = new ServiceCallbackImpl();
					serviceCallback = callback;
				}

				try {
					// A failure is only logged; the connection still counts as bound.
					service.registerCallback(callback);
				} catch (Exception e) {
					Logger.error("MGAppEvent", "setServiceCallback error.", e);
				}

				broadcastBindChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.info("MGAppEvent", "onServiceDisconnected()");

			synchronized (MGApp.this) {
				// 防止重复调用
				if (!serviceBound) {
					return;
				}
				serviceBound = false;

				// The connection object stays held, so bindCoreService will not bind again; a
				// later onServiceConnected on this same connection restores the service.
				service = null;

				broadcastBindChanged();
			}
		}

	}

	/**
	 * 绑定核心服务
	 */
	public final synchronized void bindCoreService() {
		Intent intent = new Intent(this, CoreService.class);
		// Started in every process so the service runs beyond this binding; binding happens only
		// in the main process and only while no connection is held.
		startService(intent);

		if (isMainProcess && serviceConnection == null) {
			CoreServiceConnection conn = new CoreServiceConnection();
			boolean success = bindService(intent, conn, BIND_AUTO_CREATE);
			if (success) {
				// On failure serviceConnection stays null, so the next call retries the bind.
				serviceConnection = conn;
			}

			if (isMainProcess && progressHandler == null) {
				// One progress thread per main process, created with the first bind; its Handler
				// dispatches to handleMessage.
				progressThread = new HandlerThread("ProgressHandlerThread");
				progressThread.start();
				progressHandler = new Handler(progressThread.getLooper(), this);
			}
		}
	}

	private final class ServiceCallbackImpl extends
			ServiceCallback.BaseServiceCallback {

		@Override
		public void onIntent(Intent intent) {
			// A kick-out action clears the stored user info before any listener sees the intent.
			if ("cn.jalrovo.gz.yuyan.action.KICK_OUT".equals(intent.getAction())) {
				UserManager.clearUserInfo();
			}

			// 回调
			if (intentListeners == null || intentListeners.isEmpty()) {
				return;
			}

			String key = intent.getAction();
			if (key == null) {
				return;
			}

			synchronized (callbackLock) {
				// 对key来说
				HashMap<String, List<IntentListener>> listeners = intentListeners;
				List<IntentListener> list = listeners.get(key);
				if (list != null && !list.isEmpty()) {
					// Iterates over a copy so a listener may change the registrations for this key
					// during its callback without breaking the loop.
					for (IntentListener callback : new ArrayList<IntentListener>(list)) {
						callback.onIntent(intent);
					}
				}
			}
		}

		@Override
		public void onProgress(String topic, long total, long delta, long increment) {
			// The longs are boxed into the array; handleMessage unboxes indices 1 to 3 and does
			// not pass the topic on.
			Object[] objs = new Object[] { topic, total, delta, increment };

			// Posting hands delivery to the progress thread, so the calling thread does not wait
			// for listeners.
			Message msg = progressHandler.obtainMessage(0, objs);
			msg.sendToTarget();
		}

		@Override
		public boolean isActivityRunning() {
			return isCurrentActivityRunning();
		}

		@Override
		public int getActivityState() {
			return getCurrentActivityState();
		}

	}

	private final class MediaMountReceiver extends BroadcastReceiver {
		public void registerMediaReceiver(Context context) {
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// The media intents carry file: data URIs, so without this scheme the filter would
			// match none of them.
			filter.addDataScheme("file");
			context.registerReceiver(this, filter);
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
					|| Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
					|| Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				// SD卡可用状态改变
				Logger.checkStorage();
				// Non-main processes reopen their log file once storage becomes available again.
				if (!MGApp.this.isMainProcess) {
					Logger.closeFile();
					Logger.openFile();
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what == 0, posted by onProgress, is handled; every message is reported as consumed.
		if (msg.what == 0) {
			Object[] objs = (Object[]) msg.obj;
			long fileSize = (Long) objs[1];
			long processSize = (Long) objs[2];
			long increment = (Long) objs[3];
			synchronized (listenerLock) {
				ArrayList<ProgressListener> listeners = progressListeners;
				if (listeners != null && (!listeners.isEmpty())) {
					for (ProgressListener listener : new ArrayList<ProgressListener>(listeners)) {
						// Runs on the progress thread under listenerLock; a listener adding or
						// removing progress listeners here takes effect from the next message.
						listener.onProgress(fileSize, processSize, increment);
					}
				}
			}
		}

		return true;
	}

	
}
