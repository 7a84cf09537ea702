/*
 * Shows one counting text box with back and confirm buttons in the title bar and hands the trimmed
 * input to returnText. By default returnText finishes with the text as the text extra, and
 * subclasses override it to act on the text instead. onViewCreated finds the box and wires the
 * buttons. onActivityCreated, which the fragment lifecycle calls after that, applies the arguments
 * to the box.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.jalrovo.gz.yuyan.R;

/**
 * 编辑单个文本
 * Arguments:
 * <ul>
 * <li>text : String, 初始文本</li>
 * <li>title : String, 标题</li>
 * <li>calc_by_byte : boolean, 按字节计算开关, 默认true</li>
 * <li>max_length : 输入框最大长度</li>
 * <li>empty_text_toast : 空文本提示</li>
 * <li>empty_text_toast_res_id : 空文本提示的资源Id</li>
 * </ul>
 */
public class EditSingleTextFragment extends BaseFragment implements View.OnClickListener {

	private CountEditTextView editView;
	/**
	 * Toast text shown when confirming empty input; it is used only when emptyToastResId is not
	 * positive.
	 */
	protected  String emptyToast;
	protected int emptyToastResId;

	public static EditSingleTextFragment newInstance(Bundle bundle) {
		EditSingleTextFragment fragment = new EditSingleTextFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.edit_single_text, container, false);
	}

	protected final CountEditTextView getEditView() {
		return editView;
	}

    protected void returnText(String text) {
        Intent intent = new Intent();
        intent.putExtra("text", text);
        finishWithResult(intent);
    }

    protected final String getInputText() {
        // Leading and trailing whitespace is removed, so input made only of spaces counts as
        // empty.
        return editView.getEditText().getText().toString().trim();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title");
			String text = args.getString("text");
			// hint_text and lines are also read, beyond the arguments documented above.
			String hintText = args.getString("hint_text");
			boolean calcByByte = args.getBoolean("calc_by_byte", true);
			emptyToastResId = args.getInt("empty_text_toast_res_id", 0);
            emptyToast = args.getString("empty_text_toast");

			if (title != null) {
				ViewUtil.setTitle(this, title);
			}

            final EditText input = editView.getEditText();
			if (text != null) {
                input.setText(text);
                // Places the cursor after the initial text.
                input.setSelection(input.getText().length());
            }

			if (hintText != null) {
                input.setHint(hintText);
            }

			// More than one line switches the box to multi-line with that many visible lines; 1 or
			// a missing value keeps it single-line.
			int lines = args.getInt("lines", 1);
			if (lines > 1) {
                input.setSingleLine(false);
                input.setLines(lines);
				editView.enableMultiLine();
            } else {
                input.setSingleLine();
            }

			// Defaults to 32 when absent; calc_by_byte chooses setLimitByWord, otherwise
			// setLimitByLength.
			int maxLength = args.getInt("max_length", 32);
			if (calcByByte) {
				editView.setLimitByWord(maxLength);
			} else {
				editView.setLimitByLength(maxLength);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			KeyboardUtils.hideSoftInput(getActivity(), getView());
			getActivity().onBackPressed();
		} else if (id == R.id.title_right_img_btn) {
			String text = getInputText();
			boolean needToast = false;
			// Empty input is refused only when a toast is configured, and the resource id wins
			// over the string; with neither, the empty string is returned.
			if (text.length() <= 0) {
				if (emptyToastResId > 0) {
                    needToast = true;
                    showShortToast(emptyToastResId);
                }  else  if (emptyToast != null) {
					needToast = true;
                    showShortToast(emptyToast);
                }
                if (needToast) {
                    return;
                }
			}
			KeyboardUtils.hideSoftInput(getActivity(), getView());
			returnText(text);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		editView = (CountEditTextView) view.findViewById(R.id.edit);
		ViewUtil.showLeftBackButton(view, this);
		ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
	}
}
