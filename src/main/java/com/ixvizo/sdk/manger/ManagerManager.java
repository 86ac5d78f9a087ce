/*
 * Keeps an in-memory list of managers keyed by email, compared ignoring case, behind a lazily
 * created singleton. Adding skips an email already present, updating replaces every match and
 * deleting removes every match.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.model.Manager;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理员管理器
 */

public class ManagerManager {

    private static volatile ManagerManager managerManager;

    public static ManagerManager getInstance() {
        if (managerManager == null) {
            synchronized (ManagerManager.class) {
                if (managerManager == null) {
                    managerManager = new ManagerManager();
                }
            }
        }
        return managerManager;
    }

    private List<Manager> managerList = new ArrayList<>();

    /**
     * 添加管理员,已存在相同邮箱的管理员时不添加
     */
    public void addManagerToList(Manager manager) {
        for (int i = 0; i < managerList.size(); i++) {
            // The first match ends the method, so the stored entry is kept and the new one
            // ignored.
            if (manager.getEmail().equalsIgnoreCase(managerList.get(i).getEmail())) {
                return;
            }
        }
        managerList.add(manager);
    }

    public void updateManager(Manager manager) {
        for (int i = 0; i < managerList.size(); i++) {
            if (manager.getEmail().equalsIgnoreCase(managerList.get(i).getEmail())) {
                // Every matching entry is replaced, not just the first; with no match nothing is
                // added.
                managerList.set(i, manager);
            }
        }
    }

    public void delete(Manager manager) {
        for (int i = 0; i < managerList.size(); i++) {
            if (manager.getEmail().equalsIgnoreCase(managerList.get(i).getEmail())) {
                managerList.remove(i);
                // Stepping i back after a removal makes the element that moved into slot i get
                // checked too.
                i--;
            }
        }
    }

    public List<Manager> getManagerList() {
        // Returns the live list, so changes by the caller show up here; setManagerList likewise
        // keeps the given list itself.
        return managerList;
    }

    public void setManagerList(List<Manager> managerList) {
        this.managerList = managerList;
    }
}
