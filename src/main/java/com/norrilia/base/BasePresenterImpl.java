package com.norrilia.base;

/**
 * Holds the screen a presenter reports to; after detachView a late response finds no view.
 */
public class BasePresenterImpl<V extends BaseView> {
    private V view;

    @SuppressWarnings("unchecked")
    public void attachView(BaseView view) {
        // The cast is erased at runtime, so a view of the wrong type fails only where it is used.
        this.view = (V) view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
