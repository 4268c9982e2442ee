package com.ralnobex.public_transport.lib.adapter.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnobex.public_transport.lib.view.CustomListView;
import com.ralnobex.public_transport.lib.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items that grows at both ends. Earlier items are asked for through tryLoadPrev (for
 * example on pull to refresh); later items load when the row after the last item comes into view.
 * That row shows the loading text, or the no-next text once nothing more can be loaded.
 */
public abstract class BaseAdapterInfiniteStartEnd<T> extends BaseAdapter {
    /**
     * The row after the items. Types below it are the item rows.
     */
    private static final int LOADING_VIEW_TYPE = 2;

    private final CustomListView listView;
    private final String loadingText;
    private final String noNextText;
    private final ArrayList<T> items = new ArrayList<>();
    private boolean canLoadPrev = true;
    private boolean canLoadNext = true;

    public BaseAdapterInfiniteStartEnd(CustomListView listView, String loadingText, String noPrevText, String noNextText) {
        this.listView = listView;
        this.loadingText = loadingText;
        this.noNextText = noNextText;
    }

    /**
     * @return True when a load was started or is running.
     */
    protected abstract boolean loadPrev();

    protected abstract boolean loadNext();

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    public int getItemsCount() {
        return items.size();
    }

    public T getItemAt(int itemIndex) {
        return items.get(itemIndex);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * @param mode 1 shows the first item, 2 the last one, 0 keeps the list where it is.
     */
    public void setItems(List<? extends T> newItems, int mode) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
        if (mode == 1)
            listView.setSelection(0);
        else if (mode == 2)
            listView.setSelection(items.size() - 1);
    }

    /**
     * The rows in view stay where they are.
     */
    public void addItemsToStart(List<? extends T> newItems) {
        int first = listView.getFirstVisiblePosition();
        int top = listView.getFirstVisiblePositionOffset();
        items.addAll(0, newItems);
        notifyDataSetChanged();
        listView.setSelectionFromTop(first + newItems.size(), top);
    }

    public void addItemsToEnd(List<? extends T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setCanLoadPrev(boolean canLoadPrev) {
        this.canLoadPrev = canLoadPrev;
    }

    public void setCanLoadNext(boolean canLoadNext) {
        if (this.canLoadNext != canLoadNext) {
            this.canLoadNext = canLoadNext;
            notifyDataSetChanged();
        }
    }

    /**
     * @return False when no load was started.
     */
    public boolean tryLoadPrev() {
        return canLoadPrev && loadPrev();
    }

    protected void setupLoadingView(LoadingView loadingView, boolean enabled) {
        loadingView.setProgresBarVisible(enabled);
        loadingView.setText(enabled ? loadingText : noNextText);
    }

    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LOADING_VIEW_TYPE + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : LOADING_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < items.size())
            return getItemView(position, convertView, parent);

        LoadingView loadingView = convertView != null ? (LoadingView) convertView : new LoadingView(parent.getContext(), null);
        // later items are loaded after the last one, so an empty list has nothing to load
        if (canLoadNext && !items.isEmpty() && !loadNext())
            canLoadNext = false;
        setupLoadingView(loadingView, canLoadNext && !items.isEmpty());
        return loadingView;
    }
}
