package com.nostra13.universalimageloader.core.c;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.lang.ref.Reference;

/**
 * Stand-in for UIL's ImageViewAware under the obfuscated name core.c.b, with its obfuscated
 * members: field a (the view reference), field b (check the actual view size), a()/b() (width and
 * height, which UIL reads through getWidth/getHeight) and a(Drawable). The byte argument is the
 * obfuscator's extra parameter of the one-argument constructor and carries nothing.
 */
public class b extends ImageViewAware {

    /** viewRef */
    protected final Reference<View> a;

    /** checkActualViewSize */
    protected boolean b;

    public b(ImageView imageView, byte unused) {
        super(imageView);
        a = viewRef;
        b = checkActualViewSize;
    }

    /** Width, as ImageViewAware computes it. */
    public int a() {
        return super.getWidth();
    }

    /** Height, as ImageViewAware computes it. */
    public int b() {
        return super.getHeight();
    }

    @Override
    public int getWidth() {
        return a();
    }

    @Override
    public int getHeight() {
        return b();
    }

    /** setImageDrawable(drawable) */
    public boolean a(Drawable drawable) {
        return setImageDrawable(drawable);
    }
}
