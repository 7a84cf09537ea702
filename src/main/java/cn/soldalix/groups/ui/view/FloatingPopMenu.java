/*
 * Shows a full-screen translucent popup holding a small bubble, choosing the bubble's text and
 * arrow background per call and placing it next to an anchor view through layout margins. The
 * constructor inflates the layout once and routes clicks on item_view and pop_view back to this
 * object. show() positions the bubble and creates the PopupWindow on first use, then reuses it.
 * Closing the window, through dismiss() or a Handler message with what 1, reaches onDismiss, which
 * notifies the OnMenuActionListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

public final class FloatingPopMenu implements Handler.Callback, View.OnClickListener, PopupWindow.OnDismissListener {
    private PopupWindow popupWindow;
    private View rootView;
    private Context context;
    /**
     * Messages posted to this handler arrive in handleMessage on the thread that built the menu.
     */
    private Handler handler = new Handler(this);
    private OnMenuActionListener listener;
    private View popView;
    private int position = 0;
    private TextView textView;
    
    /**
     * Chooses the click behaviour: true closes the whole window, false only hides the bubble and
     * leaves the window up.
     */
    private boolean dismissOnClick = false;
    
    public final void enableDismissOnClick() {
        dismissOnClick = true;
    }
    
    public final void setPosition(int position) {
        this.position = position;
    }
    
    /**
     * Read once in the constructor, so right-hand margins use the display width as it was then.
     */
    private int screenWidth;
    
    @Override
    public final void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.item_view:
    	case R.id.pop_view:
            if (dismissOnClick) {
                dismiss();
            } else {
        		if (listener != null) {
        			popView.setVisibility(View.GONE);
        			listener.onMenuDismissed();
        		}
            }
    		break;
    	}
    }
    
    /**
     * gavity 0 points the bubble from top-left, 1 from top-right and 2 from the right; width, when
     * positive, is the bubble width used to centre it under virtualAnchor.
     */
    public final void show(View anchor, View virtualAnchor, int gavity, int width, String string) {
        if (null == popView) {
            return;
        }
        popView.setVisibility(View.VISIBLE);
        textView=(TextView) rootView.findViewById(R.id.text);
        textView.setText(string);
        if (0 ==gavity) {
            popView.setBackgroundResource(R.drawable.ico_floating_layer_top_left);
        }else if (1 ==gavity) {
            popView.setBackgroundResource(R.drawable.ico_floating_layer_top_right);
        }else if (2 ==gavity) {
            popView.setBackgroundResource(R.drawable.ico_floating_layer_right);
        }
    	// The window is built once and reused; the semi-transparent background dims the whole
    	// screen because the window is sized MATCH_PARENT below.
    	if (popupWindow == null) {
    		popupWindow = new PopupWindow(rootView);
    		popupWindow.setBackgroundDrawable(new ColorDrawable(0x5D000000));
    		
			popupWindow.setOutsideTouchable(true);
			// Before KitKat the window is made non-focusable; on later releases the default focus
			// setting is kept.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				popupWindow.setFocusable(false);
			}
			
			popupWindow.setOnDismissListener(this);
    	}
    	
    	int[] location = new int[2];
    	anchor.getLocationOnScreen(location);
    	int rootMarginBottom = location[1] + anchor.getHeight();
    	// By default the bubble's top sits at the anchor's bottom edge on screen; for gavity 2 it
    	// is centred vertically on the anchor, e.g. an anchor at y 300 with height 100 and a
    	// bubble height of 40 gives 300 + (100 - 40) / 2 = 330.
    	int popMarginTop = rootMarginBottom;
    	if (2 == gavity) {
    	    popMarginTop = location[1] + (anchor.getHeight()
                    - context.getResources().getDimensionPixelOffset(R.dimen.floating_pop_height)) / 2;
    	}
    	
        // The same array is reused, so location now holds virtualAnchor's screen position, not
        // anchor's.
        virtualAnchor.getLocationOnScreen(location);
        int popMarginLeft = location[0];
    
        int adjustWidth =0;
        // For gavity 0 with width 40 and a virtualAnchor at x 100 and width 60, adjustWidth is (60
        // - 40) / 2 = 10 and the left margin is 110 minus floating_rote_left; with width 0 it is
        // the anchor's centre, 130, minus that offset.
        if (0 == gavity) {
           if (width>0) {
               adjustWidth = (virtualAnchor.getWidth() - width)/2;
               popMarginLeft = location[0]+adjustWidth -context.getResources().getDimensionPixelOffset(R.dimen.floating_rote_left);
               
           } else {
               popMarginLeft = location[0] + virtualAnchor.getWidth()/2 -context.getResources().getDimensionPixelOffset(R.dimen.floating_rote_left);
           }
           
        } else if(1 == gavity){
            // The right-aligned cases measure from the screen's right edge, so the value computed
            // here becomes rightMargin, not leftMargin.
            if (width>0) {
                adjustWidth = (virtualAnchor.getWidth() - width)/2;
                popMarginLeft = screenWidth-location[0]-width - adjustWidth -context.getResources().getDimensionPixelOffset(R.dimen.floating_rote_right);
            } else {
                popMarginLeft = screenWidth-location[0]-virtualAnchor.getWidth()/2 -context.getResources().getDimensionPixelOffset(R.dimen.floating_rote_right);
            }
        }else if(2 == gavity){
            popMarginLeft = screenWidth-location[0];
        }
    		
    	// popView must sit in a LinearLayout; the margins only place it because the content fills
    	// the whole window.
    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) popView.getLayoutParams();
    	lp.topMargin = popMarginTop;
        if (0 == gavity) {
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = popMarginLeft;
        } else if(1 == gavity){
            lp.gravity = Gravity.RIGHT;
            lp.rightMargin = popMarginLeft;
        }else if(2 == gavity){
            lp.gravity = Gravity.RIGHT;
            lp.rightMargin = popMarginLeft;
        }
        
    	popView.setLayoutParams(lp);
    	
    	popupWindow.setContentView(rootView);
    
    	// The window covers the screen and is shown at the origin; the bubble's position comes
    	// entirely from the margins set above.
    	popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    	popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.showAtLocation(virtualAnchor, Gravity.LEFT, 0, 0);
    }
    
    /**
     * Only a showing window is dismissed, so calling this before show() or twice is harmless.
     */
    public final void dismiss() {
    	if (popupWindow != null) {
    		if (popupWindow.isShowing()) {
    			popupWindow.dismiss();
                
    		}
    	}
    }
    
    public final void setListener(OnMenuActionListener listener) {
    	this.listener = listener;
    }
    
	/**
	 * The layout is inflated with no parent, so popView's layout params come from the layout file.
	 */
	public FloatingPopMenu(Context c,   OnMenuActionListener l) {
		FloatingPopMenu.this.context = c;
    	WindowManager manager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    	screenWidth = manager.getDefaultDisplay().getWidth();
		FloatingPopMenu.this.listener = l;
		LayoutInflater inflater = LayoutInflater.from(c);
		rootView = inflater.inflate(R.layout.floating_pop_menu_view, null, false);
        rootView.findViewById(R.id.item_view).setOnClickListener(this);
		popView =  rootView.findViewById(R.id.pop_view);
		popView.setOnClickListener(this);
	    textView=(TextView) rootView.findViewById(R.id.text);
	}

	/**
	 * Message what 1 closes the popup; every message is reported as not handled.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		switch(msg.what) {
        case 1:
        	dismiss();
            break;
		}
		return false;
	}

	/**
	 * Called by PopupWindow whenever the window closes, including via dismiss().
	 */
	@Override
	public final void onDismiss() {
		if (listener != null) {
			listener.onMenuDismissed();
		}
	}

	public static interface OnMenuActionListener {
		public void onMenuDismissed();
	}

    
}
