/*
 * Share is a stored share entry keyed by its share code. DELETE first asks the server, through
 * InterFaceManager, to delete it. Only when that succeeds does it remove the entry from
 * ShareManager's memory and from the local database, then forward the server's result. On failure
 * only the callback's onFail runs, and local state is left unchanged.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.InterFaceManager;
import com.ixvizo.sdk.manger.ShareManager;

import org.json.JSONObject;

@DatabaseTable
public class Share {

    @DatabaseField(id = true)
    String sharecode;

    @DatabaseField
    String sharename;

    public String getSharecode() {
        return sharecode;
    }

    public String getSharename() {
        return sharename;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setSharename(String sharename) {
        this.sharename = sharename;
    }

    /**
     * callBack must be non-null, since both outcomes are forwarded to it.
     */
    public void DELETE(final IHttpCallBack callBack) {
        new InterFaceManager().deleteShare(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String code) {
                ShareManager.getInstance().deleteShare(Share.this);
                DataBaseUtil.deleteShare(Share.this);
                callBack.onSuccess(jsonObject, code);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }
}
