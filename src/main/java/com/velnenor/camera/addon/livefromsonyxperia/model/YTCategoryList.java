/*
 * Holds a list of id/title category pairs that Gson maps to and from JSON under the keys shown,
 * and hands its storage to the application's account model. load keeps the stored list in a static
 * cache on first use and returns a Gson round-trip copy, so callers can edit their copy freely.
 * save writes back and refreshes the cache, and delete clears both the cache and the stored list.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YTCategoryList {

    @SerializedName("CATEGORY_LIST")
    private List<YTCategory> mCategoryList;

    private static YTCategoryList sCacheInstance;

    public YTCategoryList() {
        mCategoryList = new ArrayList<YTCategory>();
    }

    /**
     * Copies first because the argument may be this object's own list from getCategoryList;
     * clearing that list before addAll would otherwise leave it empty.
     */
    public void setCategoryList(List<YTCategory> list) {
        List<YTCategory> copy = new ArrayList<YTCategory>(list);
        mCategoryList.clear();
        mCategoryList.addAll(copy);
    }

    public List<YTCategory> getCategoryList() {
        return mCategoryList;
    }

    public final static YTCategoryList load() {
        if (sCacheInstance == null) {
            sCacheInstance = ApplicationLive.getAccountModel().getCategoryList();
        }
        return sCacheInstance.createClone();
    }

    /**
     * Linear search returning the first category whose id equals the argument, or null when none
     * does; the reset to null inside the loop makes a pass with no match end on null rather than
     * on the last item.
     */
    public YTCategory getCategoryById(String id) {

        YTCategory category = null;
        Iterator<YTCategory> iterator = mCategoryList.iterator();
        while (iterator.hasNext()) {
            category = iterator.next();
            if (category.mId.equals(id)) {
                break;
            }
            category = null;
        }
        return category;
    }

    public void save() {
        ApplicationLive.getAccountModel().setCategoryList(this);
        updateCache();
    }

    public final static void updateCache() {
        sCacheInstance = ApplicationLive.getAccountModel().getCategoryList();
    }

    public final static void delete() {
        sCacheInstance = null;
        ApplicationLive.getAccountModel().deleteCategoryList();
    }

    private YTCategoryList createClone() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        YTCategoryList instance = gson.fromJson(json, YTCategoryList.class);
        if (instance == null) {
            instance = new YTCategoryList();
        }
        return instance;
    }

    public static class YTCategory {

        @SerializedName("ID")
        public String mId;

        @SerializedName("TITLE")
        public String mTitle;

        public YTCategory() {
            mId = null;
            mTitle = null;
        }
    }
}
