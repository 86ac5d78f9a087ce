/*
 * Holds one account's id, token, email, level and installer id; IxvizoId, IxvizoToken, email, Level
 * and isNew are ORMLite columns keyed by IxvizoId, while InstallerId has no column.
 * CREATE_OR_UPDATE_USER is the single write path: it saves the row through DataBaseUtil and then
 * copies selected fields into preferences, choosing what to keep by level.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.util.SPUtils;

@DatabaseTable
public class User {
	public static final int TYPE_INSTALLER = 0;
	public static final int TYPE_MANAGER = 1;
	public static final int TYPE_USER = 2;

	@DatabaseField(id = true)
	private String IxvizoId;

	@DatabaseField
	private String IxvizoToken;

	@DatabaseField
	private String email;

	@DatabaseField
	private int Level;

	@DatabaseField
	private boolean isNew;

	private String InstallerId;

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean aNew) {
		isNew = aNew;
	}

	/**
	 * Installers and managers (Level 0 or 1) keep id, token, email and installer id in
	 * preferences. Any other level, such as TYPE_USER, blanks id, token and email but still stores
	 * the level, and leaves installer_oppid as it was.
	 */
	public void CREATE_OR_UPDATE_USER() {
		DataBaseUtil.saveUser(this);
		if (getLevel() == User.TYPE_INSTALLER || getLevel() == User.TYPE_MANAGER) {
			SPUtils.put("oppid", getIxvizoId());
			SPUtils.put("token", getIxvizoToken());
			SPUtils.put("user_type", getLevel());
			SPUtils.put("user_email",getEmail());
			SPUtils.put("installer_oppid",getInstallerId());
		} else {
			SPUtils.put("oppid", "");
			SPUtils.put("token", "");
			SPUtils.put("user_type", getLevel());
			SPUtils.put("user_email", "");
		}
	}

	public String getEmail() {
		return email;
	}

	public String getInstallerId() {
		return InstallerId;
	}

	public int getLevel() {
		return Level;
	}

	public String getIxvizoId() {
		return IxvizoId;
	}

	public String getIxvizoToken() {
		return IxvizoToken;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setInstallerId(String installerId) {
		InstallerId = installerId;
	}

	public void setLevel(int level) {
		Level = level;
	}

	public void setIxvizoId(String ixvizoId) {
		IxvizoId = ixvizoId;
	}

	public void setIxvizoToken(String ixvizoToken) {
		IxvizoToken = ixvizoToken;
	}
}
