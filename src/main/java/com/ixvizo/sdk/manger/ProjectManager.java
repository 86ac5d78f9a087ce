/*
 * Keeps the SDK's project list in memory as one shared instance. init loads it from the database,
 * and only updateProjectList writes it back; the add, update and remove methods change the
 * in-memory list alone.
 */
package com.ixvizo.sdk.manger;

import android.util.Base64;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.model.Project;
import com.ixvizo.sdk.vo.ProjectInfoVO;

import java.util.ArrayList;
import java.util.List;

public class ProjectManager {
    private static volatile ProjectManager projectManager = null;
    private ProjectInfoVO projectInfo;
    private List<Project> projectList = new ArrayList();

    public static ProjectManager getInstance() {
        if (projectManager == null) {
            synchronized (ProjectManager.class) {
                if (projectManager == null) {
                    projectManager = new ProjectManager();
                }
            }
        }
        return projectManager;
    }

    /**
     * Must run before getProjectList returns stored projects; until then the list is empty.
     */
    public void init() {
        this.projectList = readProjectListFromDb();
    }

    public List<Project> readProjectListFromDb() {
        List<Project> storedProjects = DataBaseUtil.getProjectList();
        this.projectList = storedProjects;
        return storedProjects;
    }

    /**
     * Projects are matched by operation code ignoring case; the first match is replaced in place,
     * otherwise the project is appended.
     */
    public void addOrUpdateProjectToList(Project project) {
        int i = 0;
        while (true) {
            if (i >= this.projectList.size()) {
                break;
            } else if (this.projectList.get(i).getOpCode().equalsIgnoreCase(project.getOpCode())) {
                this.projectList.set(i, project);
                return;
            } else {
                i++;
            }
        }
        this.projectList.add(project);
    }

    /**
     * Base64 with flag 0 (the default), then the first four characters; any non-empty input yields
     * at least four, while an empty array throws.
     */
    public String genPwd(byte[] ivBytes) {
        return Base64.encodeToString(ivBytes, 0).substring(0, 4);
    }

    /**
     * Removes every project with a matching code, stepping i back after each removal so no shifted
     * entry is skipped.
     */
    public void removeProjectFromList(Project project) {
        int i = 0;
        while (i < this.projectList.size()) {
            if (project.getOpCode().equalsIgnoreCase(this.projectList.get(i).getOpCode())) {
                this.projectList.remove(i);
                i--;
            }
            i++;
        }
    }

    public void updateProjectList(List<Project> projects) {
        List<Project> newList = new ArrayList<Project>(projects);
        this.projectList.clear();
        this.projectList.addAll(newList);
        // The database is cleared first, then each project is saved in list order.
        DataBaseUtil.deleteAllProjects();
        for (int i = 0; i < projects.size(); i++) {
            DataBaseUtil.saveProject(projects.get(i));
        }
    }

    public ProjectInfoVO getProjectInfo() {
        return this.projectInfo;
    }

    public List<Project> getProjectList() {
        return this.projectList;
    }

    public void setProjectInfo(ProjectInfoVO projectInfo) {
        this.projectInfo = projectInfo;
    }

    public void setProjectList(List<Project> projectList) {
        this.projectList = projectList;
    }
}
