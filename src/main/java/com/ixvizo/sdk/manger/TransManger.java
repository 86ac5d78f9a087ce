/*
 * Assigns short transaction numbers and maps each one to a TransItem holding the callback, the
 * device or device list, a retry flag and a timeout Runnable. A caller gets a number from
 * GetTransNum and registers it with AddItem or AddItemForTL. When the transaction ends, RemoveItem
 * cancels the Runnable on BLEApplication.TransHandler and drops the entry. Most methods lock
 * TransManger.class, while RemoveRunnable and FindItem also take or use BLEReceiver.class.
 */
package com.ixvizo.sdk.manger;

import android.os.Handler;
import android.util.SparseArray;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.TransItem;

import java.util.List;

public class TransManger {
    private static int TransNumber = 1;
    public static SparseArray<TransItem> TransArray = new SparseArray<>();

    public static int maxtransNum = 60 + 1;
    /**
     * Negative, so it never collides with a number GetTransNum hands out (2 to 61).
     */
    public static int BLE2APNotifyErrorTransNumber = -5;

    /**
     * The counter is pre-incremented, so 1 is never returned. From TransNumber 60 the call returns
     * 61. On the next call 61 >= 61 resets the counter to 1 and the call returns 2.
     */
    public static synchronized int GetTransNum() {
        if (TransNumber >= maxtransNum) {
            TransNumber = 1;
        }
        return ++TransNumber;

    }

    public static synchronized void RemoveItem(int transNum) {

        if (TransArray == null) return;
        if (TransArray.get(transNum) == null) return;


        // Must run before remove, because RemoveRunnable finds the Runnable by looking the item up
        // in TransArray.
        RemoveRunnable(transNum);
        TransArray.remove(transNum);


    }

    public static synchronized void RemoveRunnable(int transNum) {
        synchronized (BLEReceiver.class) {
            Handler TransHandler = BLEApplication.TransHandler;
            if (TransArray.get(transNum) != null && TransArray.get(transNum).myRunnable != null) {
                TransHandler.removeCallbacks(TransArray.get(transNum).myRunnable);
            }
        }
    }

    /**
     * SparseArray.put overwrites any earlier entry with the same number, including one left over
     * after the counter wraps.
     */
    public static synchronized void AddItem(int transNum, IMsgCallBack callback, BaseBLEDevice baseBLEDevice, Runnable myRunnable) {
        TransItem item = new TransItem();
        item.callback = callback;
        item.dev = baseBLEDevice;
        item.myRunnable = myRunnable;
        TransArray.put(transNum, item);
    }

    /**
     * Sets devs instead of dev, so FindDevice returns null for these entries.
     */
    public static synchronized void AddItemForTL(int transNum, IMsgCallBack callback, List<BaseControlDevice> baseControlDevices, boolean LERetry, Runnable myRunnable) {
        TransItem item = new TransItem();
        item.callback = callback;
        item.myRunnable = myRunnable;
        item.devs = baseControlDevices;
        item.leRetry = LERetry;
        TransArray.put(transNum, item);
    }


    public static TransItem FindItem(int transNum) {
        synchronized (BLEReceiver.class) {
            return TransArray.get(transNum);
        }
    }


    /**
     * Reads under this class's monitor, the lock the writers take. Returns null when no entry
     * exists for the number.
     */
    public static BaseBLEDevice FindDevice(int transNum) {

        TransItem item;
        synchronized (TransManger.class) {
            item = TransArray.get(transNum);
        }
        if (item != null) {
            return item.dev;
        } else {
            return null;
        }

    }

    public static synchronized IMsgCallBack FindNeedCallback(int transNum) {
        if (TransArray.get(transNum) != null) {
            return TransArray.get(transNum).callback;
        } else {
            return null;
        }
    }

    public static synchronized List<BaseControlDevice> FindDevices(int transNum) {
        if (TransArray.get(transNum) != null) {
            return TransArray.get(transNum).devs;
        } else {
            return null;
        }
    }

    /**
     * Returns true when the number has no entry, so unknown transactions count as retry-enabled.
     */
    public static synchronized boolean FindLERery(int transNum) {

        if (TransArray.get(transNum) != null) {
            return TransArray.get(transNum).leRetry;
        } else {
            return true;
        }
    }
}
