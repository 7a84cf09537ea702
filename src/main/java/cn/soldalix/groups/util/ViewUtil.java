/*
 * Static UI helpers. They fill and show title-bar texts and buttons found by fixed resource ids,
 * attach empty views and keyboard-hiding listeners to lists, configure alert dialogs, open web
 * pages, make room for a translucent status bar, and turn a failed TransportResponse into a long
 * toast. Many of them look up a view by id and do nothing, or return null, when the layout lacks
 * it.
 */
package cn.soldalix.groups.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.MgAlertDialog;
import cn.jalrovo.gz.yuyan.R;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ViewUtil {

	/**
	 * The view with id empty_view, or null if rootView has none, becomes the list's empty view,
	 * which the AdapterView shows while its adapter is empty.
	 */
	public static View bindEmptyView(AdapterView listView, View rootView) {
		View emptyView = rootView.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);
		return emptyView;
	}

	/**
	 * Does nothing before the fragment has a view or when its layout has no title_text view; the
	 * other title setters follow the same rule.
	 */
	public static void setTitle(Fragment fragment, int resId) {
		View view = fragment.getView();
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(resId);
			}
		}
	}

	public static void setTitle(Fragment fragment, CharSequence text) {
		View view = fragment.getView();
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	public static void setSubTitle(Fragment fragment, CharSequence text) {
		View view = fragment.getView();
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.sub_title_text);
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		return progressDialog;
	}

	/**
	 * AbsListView keeps a single scroll listener, so this replaces any listener set before.
	 */
	public static void hideKeyboardOnScroll(AbsListView listView, EditText editText) {
		listView.setOnScrollListener(new HideKeyboardScrollListener(editText));
	}
	
	public static void hideKeyboardOnPull(PullToRefreshAdapterViewBase<? extends AbsListView> listView, EditText edittext) {
		listView.setOnPullEventListener(new HideKeyboardPullListener(edittext));
	}
	
	public static void hideKeyboardOnTouch(AbsListView listView, EditText editText) {
	    listView.setOnTouchListener(new HideKeyboardTouchListener(editText));
	}

	/**
	 * Only MgAlertDialog instances are changed. They stop being cancelable by touch outside or by
	 * cancel, and their key events go to a DialogKeyListener.
	 */
	public static void configureDialog(ConfirmDialog dialog) {
		if (dialog instanceof MgAlertDialog) {
			MgAlertDialog alertDialog = ((MgAlertDialog) dialog);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnKeyListener(new DialogKeyListener());
		}
	}

	/**
	 * BUTTON1 ("yes") runs onConfirmListener. BUTTON2 ("no") has no listener of its own.
	 */
	public static ConfirmDialog createConfirmCancelDialog(Context context, DialogInterface.OnClickListener onConfirmListener) {
		ConfirmDialog dialog = newCustomDialog(context);
		dialog.setMessage(context.getString(R.string.cancel_edit_alert_content));
		dialog.setButton(DialogInterface.BUTTON2, context.getString(R.string.no), null);
		dialog.setButton(DialogInterface.BUTTON1, context.getString(R.string.yes), onConfirmListener);
		return dialog;
	}

	public static ConfirmDialog newCustomDialog(Context context) {
		return new MgAlertDialog(context);
	}

	/**
	 * Adds 10000 to the HTTP status when a network response exists, so 404 gives 10404. Otherwise
	 * the result is 10000.
	 */
	private static int getErrorCode(TransportResponse result) {
		int baseCode = 10000;
		VolleyError volleyError = result.getError();
		if (volleyError != null && volleyError.networkResponse != null) {
			return volleyError.networkResponse.statusCode + baseCode;
		}
		return baseCode;
	}

	/**
	 * Inflates the shared empty_view layout, adds it to the list's parent at full size and
	 * registers it as the empty view. It stops quietly when the list, the parent or the inflated
	 * view is null.
	 */
	public static void setEmptyViewWithText(ListView listView, Context context, int textResId, android.view.View.OnClickListener l) {
		if (listView == null)
			return;
		ViewGroup parentLayout = (ViewGroup)listView.getParent();
		if (parentLayout == null)
			return;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View notLoadingView = LayoutInflater.from(context).inflate(R.layout.empty_view, listView, false);
		if (notLoadingView == null)
			return;
		if (l != null) {
			notLoadingView.findViewById(R.id.empty_text).setOnClickListener(l);
		}
		TextView tv = (TextView)notLoadingView.findViewById(R.id.empty_text);
		// A textResId of -1 keeps the text from the layout.
		if (textResId != -1)
			tv.setText(textResId);
		parentLayout.addView(notLoadingView, layoutParams);
		listView.setEmptyView(notLoadingView);
	}

	/**
	 * Padding is read before the background is set, because a background drawable can replace the
	 * view's padding. It is reapplied only if some side was nonzero.
	 */
	public static void setBackgroundWithPadding(View view, int resId) {
	    int t = view.getPaddingTop();
	    int b = view.getPaddingBottom();
	    int l = view.getPaddingLeft();
	    int r = view.getPaddingRight();
	    view.setBackgroundResource(resId);
	    if (l != 0 || t != 0 || r != 0 || b != 0)
	        view.setPadding(l, t, r, b);
	}

	public static void openWebPage(Context context, String text, String title,boolean token) {
		if (StringUtils.isBlank(text))
			return;
		Pattern pattern = Pattern.compile("(http|https)://.+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) {
			text = "http://" + text;
		}
		Intent intent = ViewWebPage.createIntent(context,title, text);
		if (token){
			context.startActivity(ViewWebPage.withTakeToken(intent));
		}else{
			context.startActivity(intent);
		}
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setTranslucentStatus(Activity activity) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int translucentFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        winParams.flags |= translucentFlag;
        win.setAttributes(winParams);
    }

    /**
     * Picks the message in order: a BaseResponse body with its message and code, then a text
     * chosen by VolleyError subtype, then defaultTip when it is nonzero. When none applies,
     * nothing is shown.
     */
    public static void showErrorMessage(final BaseFragment toastAdapter, final Context context, final TransportResponse result, final int defaultTip) {
        String errorText = null;
        Object obj = result.getData();
        if (obj != null && obj instanceof BaseResponse) {
            BaseResponse baseResponse = ((BaseResponse) obj);
            errorText = context.getString(R.string.action_failed_with_desc,
                    StringUtils.nullToEmpty(baseResponse.getMsg()), baseResponse.getCode());
        } else {
            VolleyError volleyError = result.getError();
            if (volleyError != null) {
                // In Volley, NoConnectionError extends NetworkError, so it is excluded here to
                // reach its own branch below.
                if (volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError)) {
                    // The active network state decides whether the failure is shown as an
                    // exception with a code or as no network.
                    boolean haveNetwork = false;
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = null;
                    if (cm != null)
                        ni = cm.getActiveNetworkInfo();
                    if (ni != null)
                        haveNetwork = ni.isConnectedOrConnecting();
                    int code = getErrorCode(result);
                    if (haveNetwork) {
                        errorText = context.getString(R.string.network_exception, code);
                    } else {
                        errorText = context.getString(R.string.no_network);
                    }
                } else if (volleyError instanceof NoConnectionError) {
                    errorText = context.getString(R.string.network_broken);
                } else if (volleyError instanceof TimeoutError) {
                    errorText = context.getString(R.string.network_timeout);
                } else if (volleyError instanceof ParseError) {
                    // The first code tells the error kind apart: 1001 for ParseError, 1002 for
                    // ServerError and 0 for any other error. The second is getErrorCode's
                    // 10000-based status.
                    errorText = context.getString(R.string.action_failed_2_code,
							1001, getErrorCode(result));
                } else if (volleyError instanceof ServerError) {
                    errorText = context.getString(R.string.action_failed_2_code,
							1002, getErrorCode(result));
                } else {
                    errorText = context.getString(R.string.action_failed_2_code,
							0, getErrorCode(result));
                }
            }
        }

        if (errorText == null && defaultTip != 0) {
            errorText = context.getString(defaultTip);
        }

        if (errorText != null) {
			// 显示详细的错误信息
			if (toastAdapter != null) {
				toastAdapter.showLongToast(errorText);
			} else {
            	if (context instanceof MGBaseActivity) {
            	    ((MGBaseActivity)context).showLongToast(errorText);
            	} else if (context instanceof MGBaseFragmentActivity) {
            	    ((MGBaseFragmentActivity)context).showLongToast(errorText);
            	} else {
            		Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            	}
            }
        }
    }

	/**
	 * 获得应用程序中是否有最顶层的内容Fragment, 并且是可以处理返回事件
	 * @param activity FragmentActivity
	 * @return true, 是; false, 不是
	 */
	public static boolean isContentFragmentReady(FragmentActivity activity) {

		// Returns false unless the fragment in content_frame implements BackHandleFragment, and
		// otherwise returns what its handleBackPressed returns.
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

		return f instanceof BackHandleFragment && ((BackHandleFragment)f).handleBackPressed();
	}

	public static void showKeyboardDelayed(Fragment fragment, EditText editText) {
		// The 50 ms delay runs on the EditText's message queue, and FocusEditRunnable rechecks
		// that the fragment is still added.
		editText.postDelayed(new FocusEditRunnable(fragment, editText), 50);
	}

	/**
	 * 应用状态栏高度
	 * @param parent 父布局容器
	 * @param height 高度
	 */
	public static boolean applyStatusBarHeight(View parent, int height) {
		// Only a RelativeLayout parent is supported, since the title bar is positioned with a
		// BELOW rule.
		if (!(parent instanceof RelativeLayout)) {
			return false;
		}

		View statusView = parent.findViewById(R.id.status_view);
		// The first call needs a title_bar. It inserts a status view of the given height as the
		// first child and places the title bar below it. Later calls only change the existing
		// view's height.
		if (statusView == null) {
			View titleBarView = parent.findViewById(R.id.title_bar);
			if (titleBarView == null) {
				return false;
			}
			statusView = new View(parent.getContext());
			statusView.setId(R.id.status_view);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, height);
			((RelativeLayout)parent).addView(statusView, 0, lp);

			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams)titleBarView.getLayoutParams();
			titleLayoutParams.addRule(RelativeLayout.BELOW, R.id.status_view);
		} else {
			ViewGroup.LayoutParams lp = statusView.getLayoutParams();
			lp.height = height;
		}
		// The status area uses the title bar's background drawable.
		statusView.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.bg_title_bar));

        // An MGRelativeLayout parent is also told the height.
        if (parent instanceof MGRelativeLayout) {
            ((MGRelativeLayout)parent).setStatusBarHeight(height);
        }
		return true;
	}

	public static Button showRightTextButton(View parent, int resId, View.OnClickListener l) {
		// Returns null and changes nothing when the layout has no title_right_btn. The
		// image-button helpers below behave the same way for their ids.
		Button button = (Button) parent.findViewById(R.id.title_right_btn);
		if (button != null) {
			button.setText(resId);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(l);
		}
		return button;
	}

	public static ImageButton showRightImageButton(View parent, int resId, View.OnClickListener l) {
		ImageButton button = (ImageButton) parent.findViewById(R.id.title_right_img_btn);
		if (button != null) {
			button.setImageResource(resId);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(l);
		}
		return button;
	}

	public static ImageButton showLeftBackButton(View parent, View.OnClickListener l) {
		ImageButton button = (ImageButton) parent.findViewById(R.id.title_left_img_btn);
		if (button != null) {
			button.setImageResource(R.drawable.ic_back);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(l);
		}
		return button;
	}
}
