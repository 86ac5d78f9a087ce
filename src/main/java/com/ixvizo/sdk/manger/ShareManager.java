/*
 * Keeps one process-wide, lazily created list of Share records in memory. init or
 * readShareListFromDb loads the list from DataBaseUtil. addOrUpdateShareToList and deleteShare
 * then edit it in place, matching entries by share code with case ignored. Nothing here locks the
 * list.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.model.Share;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ShareManager shareManager;

    private List<Share> shareList = new ArrayList<>();

    public static ShareManager getInstance() {
        if (shareManager == null) {
            synchronized (ShareManager.class) {
                if (shareManager == null) {
                    shareManager = new ShareManager();
                }
            }
        }
        return shareManager;
    }

    public void init() {
        readShareListFromDb();
    }

    /**
     * Replaces the cached reference with whatever DataBaseUtil returns, so earlier in-memory edits
     * are no longer visible through this manager.
     */
    public List<Share> readShareListFromDb() {
        shareList = DataBaseUtil.getShareList();
        return shareList;
    }

    /**
     * Entries whose own code is null never match. The first match is replaced in place, otherwise
     * the share is appended. For example, an incoming "ab12" replaces a stored "AB12".
     */
    public void addOrUpdateShareToList(Share share) {
        for (int i = 0; i < shareList.size(); i++) {
            String sharecode = shareList.get(i).getSharecode();
            if (sharecode != null && sharecode.equalsIgnoreCase(share.getSharecode())) {
                shareList.set(i, share);
                return;
            }
        }
        shareList.add(share);
    }

    /**
     * Removes at most the first matching entry and does nothing when no code matches.
     */
    public void deleteShare(Share share) {
        for (int i = 0; i < shareList.size(); i++) {
            String sharecode = shareList.get(i).getSharecode();
            if (sharecode != null && sharecode.equalsIgnoreCase(share.getSharecode())) {
                shareList.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes callers make to it change this
     * manager's state.
     */
    public List<Share> getShareList() {
        return shareList;
    }

    public void setShareList(List<Share> shareList) {
        this.shareList = shareList;
    }
}
