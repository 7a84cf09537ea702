/*
 * Hosts a single text-editing fragment inside the content_frame layout. Callers build an intent
 * with createIntent or createPersonIntent, can add editor settings with putTextExtras, and then
 * start the activity. onCreate hands the whole extras bundle to createFragment, which picks the
 * fragment class from the type extra. Subclasses change which editor appears by overriding
 * createFragment, and they keep the same restore handling.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.PersonActionFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 编辑任意的一段文本
 */
public class EditSingleText extends MGBaseFragmentActivity {
    
	/**
	 * 创建意图
	 *
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, EditSingleText.class);
	}

    /**
     * Marks the intent with type 1 so createFragment builds a PersonActionFragment instead of the
     * default editor, and carries the person id under person_id.
     */
    public static Intent createPersonIntent(Context context, String pId) {
        Intent in = createIntent(context);
        in.putExtra("type", 1);
        in.putExtra("person_id", pId);
        return in;
	}

    /**
     * 放入文本框附加信息
     * @param intent 意图
     * @param title 标题
     * @param hintText 提示文本
     * @param emptyTextToastResId 文本为空时提示
     * @param lines 输入框文本行数
     * @param calcByByte 是否按字节数来计算字数
     * @param maxLength 最大允许输入字符数
     * @return 意图
     */
    public static Intent putTextExtras(Intent intent, String title, String text, String hintText,
                                   int emptyTextToastResId, String emptyTextToast, int lines, boolean calcByByte, int maxLength) {
        // Writes into the intent it is given and returns that same intent, so the call can be
        // chained onto createIntent or createPersonIntent before starting the activity.
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("hint_text", hintText);
        intent.putExtra("empty_text_toast_res_id", emptyTextToastResId);
        intent.putExtra("empty_text_toast", emptyTextToast);
        intent.putExtra("lines", lines);
        intent.putExtra("calc_by_byte", calcByByte);
        intent.putExtra("max_length", maxLength);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();

		// The fragment is looked up by the tag it was added under. After a recreation the fragment
		// manager already holds it, so no second copy is stacked on top.
		Fragment fragment = fm.findFragmentByTag("saved_state");
		if (fragment == null) {
			Intent intent = getIntent();
			fm.beginTransaction().add(R.id.content_frame, createFragment(intent),
					"saved_state").commit();
		}
	}

    /**
     * 根据类型不同创建不同的碎片
     *
     * @param intent 意图
     * @return 相应的碎片
     */
    protected EditSingleTextFragment createFragment(Intent intent) {
        EditSingleTextFragment f;
        // A missing type reads as 0 and takes the default branch. Example: createIntent alone
        // gives EditSingleTextFragment, while createPersonIntent (type 1) gives
        // PersonActionFragment; both get the full extras bundle.
        switch (intent.getIntExtra("type", 0)) {
            case 1:
                f = PersonActionFragment.newInstance(intent.getExtras());
                break;
            default:
                f = EditSingleTextFragment.newInstance(intent.getExtras());
                break;
        }
        return f;
    }
}
