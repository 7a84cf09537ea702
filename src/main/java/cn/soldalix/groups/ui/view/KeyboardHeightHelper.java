/*
 * Remembers the last soft keyboard height in a static cache backed by the "default_v2" shared
 * preferences, and uses it to tell whether a single input method is enabled.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import cn.soldalix.groups.MGApp;
import cn.rallatra.android.framework.util.PrefsUtils;

import java.util.List;

public final class KeyboardHeightHelper {
	/**
	 * -1 means the preference has not been read yet; after the first read it holds the stored
	 * height or 0 when none was saved.
	 */
	private static int savedHeight = -1;

	public static int getKeyboardHeight() {
		if (savedHeight == -1) {
			savedHeight = MGApp.getInstance().getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).getInt(
					"last_keyboard_height", 0);
		}
		return savedHeight;
	}

	public static void saveKeyboardHeight(int height) {
		// Zero and negative heights are ignored so a hidden keyboard never overwrites the saved
		// value.
		if (height <= 0) {
			return;
		}

		if (height != savedHeight) {
			// Preferences are written only when the height changed and only from Gingerbread on;
			// the cached value is updated either way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				SharedPreferences prefs = MGApp.getInstance().getSharedPreferences("default_v2",
						Context.MODE_MULTI_PROCESS);
				PrefsUtils.applyCompat(prefs.edit().putInt("last_keyboard_height", height));
			}
		}

		savedHeight = height;
	}

	/**
	 * Returns false until some height has been saved, even when exactly one input method is
	 * enabled.
	 */
	public static boolean hasSingleInputMethod(Context context) {
		if (getKeyboardHeight() <= 0) {
			// 没有保存键盘高度
			return false;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return false;
		}
		List<InputMethodInfo> list = imm.getEnabledInputMethodList();
		return list != null && list.size() == 1;
	}
}
