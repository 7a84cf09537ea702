package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class ShowCategoryTask implements Runnable {

    ShowCategoryTask(SelectImagesFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void run() {

        // The views are made visible first so their animation can be seen. The list starts offset
        // by its measured height, which exists because onClick left it INVISIBLE.
        fragment.mask.setVisibility(View.VISIBLE);
        fragment.categoryList.setVisibility(View.VISIBLE);

        com.nineoldandroids.a.j maskA = com.nineoldandroids.a.j.a(fragment.mask, "alpha", new float[]{0.0f, 1.0f});
        com.nineoldandroids.a.j listA =
                com.nineoldandroids.a.j.a(fragment.categoryList, "translationY",
                        new float[]{fragment.categoryList.getMeasuredHeight(), 0});
        com.nineoldandroids.a.c set = new com.nineoldandroids.a.c();
        set.a(maskA, listA);
        set.b(200L);
        set.a();
    }


    private final SelectImagesFragment fragment;

}
